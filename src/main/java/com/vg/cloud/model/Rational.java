/*
 * Holds an immutable fraction of two longs, with cross-multiplied comparisons, conversion to
 * double, text forms using slash or colon, and parsing of either form.
 */
package com.vg.cloud.model;

public class Rational {
    public final long num;
    public final long den;

    public final static Rational ONE = new Rational(1, 1);
    public final static Rational ZERO = new Rational(0, 1);

    public Rational(long num, long den) {
        this.num = num;
        this.den = den;
    }

    public Rational minimize() {
        // Removes only one shared factor of ten, so 100/50 becomes 10/5, not 2/1, and 30/7 stays
        // as it is.
        if (num % 10 == 0 && den % 10 == 0) {
            return new Rational(num / 10, den / 10);
        }

        return this;
    }

    public boolean smallerThen(Rational other) {
        // Compares by cross-multiplying: for 1/2 against 2/3, 1*3 < 2*2, so it is smaller; the
        // result follows the fractions' order only when both denominators are positive.
        return num * other.den < other.num * den;
    }

    public boolean greaterThen(Rational other) {
        return num * other.den > other.num * den;
    }

    public boolean smallerOrEqualTo(Rational other) {
        return num * other.den <= other.num * den;
    }

    public boolean greaterOrEqualTo(Rational other) {
        return num * other.den >= other.num * den;
    }

    public double toDouble() {
        return (double) num / den;
    }

    public double reciprocal() {
        return (double) den / num;
    }

    public Rational reciprocalRational() {
        return new Rational(den, num);
    }

    public long getDen() {
        return den;
    }

    public long getNum() {
        return num;
    }

    public String toString() {
        return num + "/" + den;
    }

    public String toColonString() {
        return num + ":" + den;
    }

    public boolean equals(Object other) {
        if (!(other instanceof Rational))
            return false;
        Rational that = (Rational) other;
        return this.num == that.num && this.den == that.den;
    }

    public int hashCode() {
        return (int) ((int) (31 + den) * 31 + num);
    }

    /**
     * Prefers a colon over a slash; returns null when neither is found or the separator comes
     * first, so "16:9" gives 16/9, while non-numeric parts throw NumberFormatException.
     */
    public static Rational parseRational(String r) {
        int istr = r.indexOf(":");
        if (istr < 0)
            istr = r.indexOf("/");
        if (istr <= 0)
            return null;
        String num = r.substring(0, istr);
        String den = r.substring(istr + 1);
        return new Rational(Integer.parseInt(num), Integer.parseInt(den));
    }

    public static Rational max(Rational a1, Rational a2) {
        if (a1.greaterOrEqualTo(a2)) {
            return a1;
        } else {
            return a2;
        }
    }
}
