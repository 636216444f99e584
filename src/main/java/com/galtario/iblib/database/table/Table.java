package com.galtario.iblib.database.table;

/**
 * Abstract base extended by most table descriptors here. Its empty protected Columns enum is
 * hidden by each subclass's own public Columns enum.
 */
public abstract class Table {
    protected enum Columns {

    }
}
