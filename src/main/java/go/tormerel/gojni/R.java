package go.tormerel.gojni;

public final class R
{
    private R() {}
}
