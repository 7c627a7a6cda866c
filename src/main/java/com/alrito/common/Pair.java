package com.alrito.common;

/**
 * Two values kept together; the second one can be replaced.
 */
public class Pair<X, Y> {
    private final X x;
    private Y y;

    /**
     * Either value may be null; neither is checked here.
     */
    public Pair(X x, Y y) {
        this.x = x;
        this.y = y;
    }

    public X getX() {
        return x;
    }

    public Y getY() {
        return y;
    }

    public void setY(Y y) {
        this.y = y;
    }
}
