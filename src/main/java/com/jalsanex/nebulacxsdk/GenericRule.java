/*
 * Parses one rule from JSON into a field name, a value, a field type and a condition, then rejects
 * conditions that do not fit the field type. The type and condition strings are matched
 * case-insensitively against each enum constant's toString(), and a name that matches nothing
 * raises RuleException. The base constructor runs first, then checkRequiredFields checks the four
 * keys listed in keys.
 */
package com.jalsanex.nebulacxsdk;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class GenericRule
        extends BaseRule {
    protected FieldType fieldType;
    protected String value;
    protected RuleCondition condition;
    protected String fieldName;
    /**
     * Instance initializers run after the super constructor returns, so this list is already
     * filled when the constructor body calls checkRequiredFields.
     */
    protected ArrayList<String> keys =
            new ArrayList<String>() {{
                add("value");
                add("condition");
                add("fieldName");
                add("fieldType");
            }};

    public GenericRule(JSONObject genericRuleJson) throws RuleException {
        super(genericRuleJson);
        checkRequiredFields(genericRuleJson, keys);
        try {
            value = genericRuleJson.getString("value");
            fieldName = genericRuleJson.getString("fieldName");
            String typeStr = genericRuleJson.getString("fieldType");

            for (FieldType typeInput : FieldType.values()) {
                // The match ignores case, so for example "RULETEXT" selects ruleText; the first
                // matching constant wins.
                if (typeStr.toLowerCase().equals(typeInput.toString().toLowerCase())) {
                    fieldType = typeInput;
                    break;
                }
            }

            String conditionStr = genericRuleJson.getString("condition");
            for (RuleCondition conditionInput : RuleCondition.values()) {
                if (conditionStr.toLowerCase().equals(conditionInput.toString().toLowerCase())) {
                    condition = conditionInput;
                    break;
                }
            }

            // Either an unmatched type or an unmatched condition rejects the whole rule, before
            // validateCondition runs.
            if ((fieldType == null) || (condition == null)) {
                throw new RuleException("Invalid type in json genericRule");
            }
            validateCondition();
        } catch (JSONException e) {
        }
    }

    /**
     * Boolean fields allow only equals and doesNotEqual. Text fields reject greaterThan,
     * smallerThan, earlierThan and laterThan. Datetime and number fields reject contains,
     * doesNotContain, startsWith and endsWith. Any other pairing passes; for example, a number
     * field with startsWith throws, while a number field with greaterThan is accepted.
     */
    private void validateCondition() throws RuleException {
        if ((fieldType == FieldType.ruleBoolean) &&
                (condition != RuleCondition.doesNotEqual) && (condition != RuleCondition.equals)) {
            throw new RuleException("Wrong condition for: '" + fieldType.toString() + "', condition: '" +
                    condition.toString() + "' in rule json!");
        }
        if ((fieldType == FieldType.ruleText) &&
                ((condition == RuleCondition.greaterThan) || (condition == RuleCondition.smallerThan) ||
                        (condition == RuleCondition.earlierThan) || (condition == RuleCondition.laterThan))) {
            throw new RuleException("Wrong condition for: '" + fieldType.toString() + "', condition: '" +
                    condition.toString() + "' in rule json!");
        }
        if ((fieldType == FieldType.ruleDatetime) &&
                ((condition == RuleCondition.contains) || (condition == RuleCondition.doesNotContain) ||
                        (condition == RuleCondition.startsWith) || (condition == RuleCondition.endsWith))) {
            throw new RuleException("Wrong condition for: '" + fieldType.toString() + "', condition: '" +
                    condition.toString() + "' in rule json!");
        }
        if ((fieldType == FieldType.ruleNumber) &&
                ((condition == RuleCondition.contains) || (condition == RuleCondition.doesNotContain) ||
                        (condition == RuleCondition.startsWith) || (condition == RuleCondition.endsWith))) {
            throw new RuleException("Wrong condition for: '" + fieldType.toString() + "', condition: '" +
                    condition.toString() + "' in rule json!");
        }
    }
}
