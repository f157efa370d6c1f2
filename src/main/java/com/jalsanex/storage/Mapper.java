package com.jalsanex.storage;

/**
 * Converts between an object and the text stored for it in one row.
 */
public interface Mapper<T> {

    /**
     * Builds the object of the row with this id from its stored text.
     */
    T toObject(int id, String data);

    /**
     * The text stored for the object.
     */
    String fromObject(T object);

}
