/**
 * A script variable as a name paired with an int value; it has no behaviour.
 */
public final class ScriptVariable {
    String name;
    int value;
}
