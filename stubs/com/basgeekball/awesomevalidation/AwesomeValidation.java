// Stand-in for the AwesomeValidation library (no registry here serves it): only the members the app calls.
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AwesomeValidation {

    private final List<Rule> rules = new ArrayList<>();

    /**
     * The style is ignored here, and every failing field gets setError; the library instead picks
     * its validator by the style.
     */
    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(Activity activity, int viewId, String regex, int errorStringId) {
        rules.add(new Rule(activity, viewId, Pattern.compile(regex), errorStringId));
    }

    /** Matches each rule's field against its pattern, marks the fields that fail and clears the rest. */
    public boolean validate() {
        boolean valid = true;
        for (Rule rule : rules) {
            EditText field = rule.activity.findViewById(rule.viewId);
            boolean matches = rule.pattern.matcher(field.getText()).matches();
            field.setError(matches ? null : rule.activity.getString(rule.errorStringId));
            valid &= matches;
        }
        return valid;
    }

    private static class Rule {
        final Activity activity;
        final int viewId;
        final Pattern pattern;
        final int errorStringId;

        Rule(Activity activity, int viewId, Pattern pattern, int errorStringId) {
            this.activity = activity;
            this.viewId = viewId;
            this.pattern = pattern;
            this.errorStringId = errorStringId;
        }
    }
}
