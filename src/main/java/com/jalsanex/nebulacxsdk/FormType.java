package com.jalsanex.nebulacxsdk;

/**
 * Form kinds used as registry keys; showForm always passes code.
 */
enum FormType {
    code,
    mobileInvitation
}
