package com.peltalia.pos.inventory;

/**
 * The reason of a stock movement: its STOCKDIARY.REASON code and whether it adds or removes stock.
 */
public class MovementReason {

    public static final MovementReason IN_PURCHASE = new MovementReason(1, 1);
    public static final MovementReason OUT_REFUND = new MovementReason(-3, -1);

    private final Integer key;
    private final int sign;

    private MovementReason(Integer key, int sign) {
        this.key = key;
        this.sign = sign;
    }

    public Integer getKey() {
        return key;
    }

    /** The units with the sign of this movement: 3 becomes -3 for a refund to the supplier. */
    public Double samesignum(double units) {
        return sign * Math.abs(units);
    }

    @Override
    public String toString() {
        return this == IN_PURCHASE ? "Purchase" : "Refund";
    }
}
