/*
 * Rule that joins child rules with a Conjunction and parses its children from the
 * "childrenCriterias" array. Each child is read once as a BaseRule to learn its type. It then
 * becomes a GenericRule for criteria or another CompositeRule otherwise, so nesting can go to any
 * depth.
 */
package com.jalsanex.nebulacxsdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CompositeRule extends BaseRule {
    protected Conjunction conjunction;
    protected ArrayList<BaseRule> childRules;

    private ArrayList<String> requiredFields2 = new ArrayList<String>() {
        {
            add("conjunction");
            add("childrenCriterias");
        }
    };

    public CompositeRule(JSONObject ruleJsonObject) throws RuleException {
        super(ruleJsonObject);

        checkRequiredFields(ruleJsonObject, requiredFields2);

        childRules = new ArrayList<BaseRule>();

        try {
            for (Conjunction c : Conjunction.values()) {
                // The conjunction is matched against the Conjunction constants ignoring case, in
                // the same way the base matches the type.
                if (ruleJsonObject.getString("conjunction").toLowerCase().equals(c.toString().toLowerCase())) {
                    conjunction = c;
                    break;
                }
            }
            if (conjunction == null) {
                throw new RuleException("Invalid type in json genericRule");
            }

            JSONArray childrenCriteria = ruleJsonObject.getJSONArray("childrenCriterias");
            for (int i = 0; i < childrenCriteria.length(); ++i) {
                JSONObject childRuleObject = childrenCriteria.getJSONObject(i);
                // This throwaway parse only reads the type. The child's own required-field checks
                // run again in the concrete constructor below.
                BaseRule baseRule = new BaseRule(childRuleObject);
                if (baseRule.getRuleType() == RuleType.criteria) {
                    childRules.add(new GenericRule(childRuleObject));
                } else {
                    childRules.add(new CompositeRule(childRuleObject));
                }
            }

        } catch (JSONException ex) {
            // JSON errors, such as childrenCriterias not being an array or an element not being an
            // object, surface as RuleException.
            throw new RuleException("Can't parse rule JSON!");
        }
    }
}
