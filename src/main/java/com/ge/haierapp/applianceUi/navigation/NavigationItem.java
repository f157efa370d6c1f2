package com.ge.haierapp.applianceUi.navigation;

import com.ge.haierapp.applianceUi.navigation.NavigationMenu.MenuGroup;
import com.ge.haierapp.applianceUi.navigation.NavigationMenu.MenuOption;

/**
 * Model for a row item in the navigation drawer.
 */
public class NavigationItem {
    /**
     * Exactly one of group and option is set. Headers carry a group and id -1; option rows carry
     * an option and its id.
     */
    public MenuGroup group;
    public MenuOption option;
    /**
     * Boxed flags: a null value would throw on unboxing where they are tested in if statements.
     */
    public Boolean selected;
    public Boolean expandable;
    public int id;

    /**
     * Build inner item.
     *
     * @param group Group reference.
     * @param option Option reference.
     * @param selected Selected state.
     * @param expandable Should be expandable.
     * @param id ID of item.
     */
    public NavigationItem(MenuGroup group, MenuOption option, Boolean selected, Boolean expandable, int id) {
        this.group = group;
        this.option = option;
        this.selected = selected;
        this.expandable = expandable;
        this.id = id;
    }
}
