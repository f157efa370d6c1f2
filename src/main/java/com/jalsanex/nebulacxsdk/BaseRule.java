/*
 * Base of the rule model, built from one JSON rule object. The constructor checks that the
 * required fields are present, then matches "type" against RuleType. Subclasses reuse
 * checkRequiredFields for their own fields, and callers read getRuleType to choose the concrete
 * class.
 */
package com.jalsanex.nebulacxsdk;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class BaseRule implements Serializable {

    protected RuleType ruleType;

    public RuleType getRuleType() {
        return ruleType;
    }

    protected ArrayList<String> requiredFields = new ArrayList<String>() {
        {
            add("type");
        }
    };

    public BaseRule(JSONObject ruleJsonObject) throws RuleException {
        // A missing "type" raises RuleException here, before getString is reached.
        checkRequiredFields(ruleJsonObject, requiredFields);

        try {
            for (RuleType r : RuleType.values()) {
                // The match ignores case, so "Criteria" and "criteria" both select
                // RuleType.criteria. The first constant that matches wins.
                if (ruleJsonObject.getString("type").toLowerCase().equals(r.toString().toLowerCase())) {
                    ruleType = r;
                    break;
                }
            }

            if (ruleType == null) {
                throw new RuleException("Invalid type in json genericRule");
            }

        } catch (JSONException ex) {
            ;
        }
    }

    protected void checkRequiredFields(JSONObject jsonObject, ArrayList<String> requiredFields) throws RuleException {

        for (String field : requiredFields) {
            if (!jsonObject.has(field)) {
                throw new RuleException("Not have field: '" + field + "' in rule json!");
            }
        }

    }

}
