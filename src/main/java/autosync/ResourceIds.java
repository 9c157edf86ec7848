package autosync;

public final class ResourceIds {
    /**
     * Compile-time constants, so code compiled against them inlines these values.
     */
    public static final int firstStringId = 2131820721;
    public static final int secondStringId = 2131820722;
}
