/*
 * Decoded response of a recipe search: a kind string plus result entries.
 */
package com.ge.commonframework.https.jsonstructure.scantocook;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class RecipeSearch {

    public String kind;
    public ArrayList<RecipeSearchResult> result;
}
