package extras;

/**
 * The type of FeralGameActivity.extension; the tree declares the field and nothing more.
 */
public class ActivityExtension {
}
