package ca.pelberex.movement;

public final class R {
    private R() {}
}
