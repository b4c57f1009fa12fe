package com.peltalia.pos.reports;

/**
 * Model of the POS reports screen; the screen keeps a field of this type and holds no state in it.
 */
public class POSReportsModel {
}
