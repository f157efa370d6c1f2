/*
 * Serializable pairing of a form id with its parsed display rule and a value map that starts
 * empty.
 */
package com.jalsanex.nebulacxsdk;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

class RuleHolder implements Serializable {

    private int formId;
    private HashMap<String, Object> values;
    private BaseRule rule;
    private boolean shown = false;

    public RuleHolder(int formId, JSONObject ruleJsonObject) throws RuleException {
        this.formId = formId;

        // Parses once as a BaseRule to read the type. Criteria becomes a GenericRule and any other
        // type a CompositeRule, and any parse failure propagates as RuleException.
        BaseRule baseRule = new BaseRule(ruleJsonObject);

        if (baseRule.getRuleType() == RuleType.criteria) {
            this.rule = new GenericRule(ruleJsonObject);
        } else {
            this.rule = new CompositeRule(ruleJsonObject);
        }

        values = new HashMap<>();
    }

}
