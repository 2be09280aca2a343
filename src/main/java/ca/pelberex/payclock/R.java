package ca.pelberex.payclock;

public final class R {
    private R() {}
}
