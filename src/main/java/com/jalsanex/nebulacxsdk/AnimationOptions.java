/*
 * An immutable value holding a transition name and two animation resource ids, set once in the
 * constructor.
 */
package com.jalsanex.nebulacxsdk;

/**
 * How the form's activity comes in: the transition type reported in events and the enter and exit
 * animation resources passed to overridePendingTransition.
 */
class AnimationOptions {
    private final String inTransitionType;
    private final int enterAnimation;
    private final int exitAnimation;

    /**
     * The ids are kept as given with no check, and overridePendingTransition takes zero as no
     * animation.
     */
    AnimationOptions(String inTransitionType, int enterAnimation, int exitAnimation) {
        this.inTransitionType = inTransitionType;
        this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation;
    }

    String getInTransitionType() {
        return inTransitionType;
    }

    int getEnterAnimation() {
        return enterAnimation;
    }

    int getExitAnimation() {
        return exitAnimation;
    }
}
