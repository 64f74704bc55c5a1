package app.overlay;

/**
 * Type of the unused argument of the Builder constructors in the EditorProto messages; it is always passed as null.
 */
public class EditorProtoBuilderTag {
}
