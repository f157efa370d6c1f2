/*
 * One recipe search hit, holding its id and display name.
 */
package com.ge.commonframework.https.jsonstructure.scantocook;

@SuppressWarnings("unused")
public class RecipeSearchResult {

    public String recipeID;
    public String recipeName;
}
