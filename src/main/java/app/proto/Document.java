/*
 * Holds one document message whose optional fields are tracked by bits in flags, with a repeated
 * items list and scalar settings. The static setters change a given instance directly, while
 * newBuilder starts a builder from the single default instance that the static initializer creates
 * and registers. dynamicMethod answers the message runtime's numbered requests for a new instance,
 * a builder, the schema or the default instance.
 */
package app.proto;

public final class Document extends MessageBase implements MessageAccess {
    private static final Document DEFAULT_INSTANCE;
    /**
     * Presence bits read or written here: 1 label, 2 title (set by setTitle), 8 info, 0x40 locked.
     */
    private int flags;
    private DocumentInfo info;
    /**
     * Starts as the shared ArrayMessageList.EMPTY; setItem swaps in a modifiable list on the first
     * write.
     */
    private MessageList items = ArrayMessageList.EMPTY;
    private boolean enabled;
    private boolean shown;
    private boolean selected;
    private boolean locked;
    private String title = "";
    private int version;

    public static void setItem(Document document, int i, DocumentItem item) {
        MessageList items = document.items;
        // An unmodifiable list, such as the initial EMPTY, is replaced by the result of
        // MessageBase.mutableCopy before set, so set is only ever called on a modifiable list.
        if (!items.isModifiable()) {
            document.items = MessageBase.mutableCopy(items);
        }
        document.items.set(i, item);
    }

    public static DocumentMessageBuilder newBuilder() {
        // The builder comes from the default instance, so every new builder starts from the same
        // empty state.
        return (DocumentMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public final String getTitle() {
        return this.title;
    }

    public static Document getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final int getVersion() {
        return this.version;
    }

    public final DocumentItem getItem(int i) {
        return (DocumentItem) this.items.get(i);
    }

    public final DocumentInfo getInfo() {
        DocumentInfo documentInfo = this.info;
        // Never returns null: an unset info falls back to DocumentInfo's default instance.
        return documentInfo == null ? DocumentInfo.getDefaultInstance() : documentInfo;
    }

    public final boolean isShown() {
        return this.shown;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final int getItemsCount() {
        return this.items.size();
    }

    public final MessageList getItemsList() {
        return this.items;
    }

    public final boolean hasLabel() {
        return (this.flags & 1) != 0;
    }

    public final boolean hasInfo() {
        return (this.flags & 8) != 0;
    }

    public final boolean hasLocked() {
        return (this.flags & 0x40) != 0;
    }

    static {
        Document document = new Document();
        DEFAULT_INSTANCE = document;
        // Registration ties Document.class to this instance so the runtime can look it up by
        // class.
        MessageBase.registerDefaultInstance(Document.class, document);
    }

    // Dispatch on the method index: 1 initialization flag, 3 schema, 4 new instance, 5 new builder, 6 default instance.
    @Override
    public final Object dynamicMethod(int i) {
        // Indices shift down by one before matching, so 5 becomes 4 and yields a new
        // DocumentMessageBuilder; any index outside 1 and 3 to 6, such as 2 (shifted to 1),
        // returns null.
        int i2 = i - 1;
        if (i2 != 0) {
            if (i2 != 2) {
                Object result;
                if (i2 == 3) {
                    result = new Document();
                } else if (i2 == 4) {
                    result = new DocumentMessageBuilder(0);
                } else if (i2 != 5) {
                    return null;
                } else {
                    return DEFAULT_INSTANCE;
                }
                return result;
            }
            Object[] objArr = new Object[]{"", "", "", "", DocumentItem.class, "", "", "", "", ""};
            return new MessageSchemaInfo(DEFAULT_INSTANCE, "", objArr);
        }
        return (byte) 1;
    }

    public static void setTitle(Document document, String str) {
        // Bit 2 is set on every call, including when str is empty.
        document.flags |= 2;
        document.title = str;
    }
}
