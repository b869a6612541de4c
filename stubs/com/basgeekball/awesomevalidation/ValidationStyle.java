// Stand-in for the AwesomeValidation library (no registry here serves it): the one style the app uses.
package com.basgeekball.awesomevalidation;

/**
 * Only BASIC exists here; the library has further styles.
 */
public enum ValidationStyle {
    /** Each failing EditText shows its error string. */
    BASIC
}
