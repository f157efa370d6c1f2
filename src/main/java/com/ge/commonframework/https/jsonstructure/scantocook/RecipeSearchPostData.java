/*
 * Request body for a recipe search, with kind preset to recipe#search.
 */
package com.ge.commonframework.https.jsonstructure.scantocook;

public class RecipeSearchPostData {

    public String kind = "recipe#search";
    public String upcA;
    public String userId;
}
