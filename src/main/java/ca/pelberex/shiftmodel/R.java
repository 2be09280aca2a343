package ca.pelberex.shiftmodel;

public final class R {
    private R() {}
}
