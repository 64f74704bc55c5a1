package app.overlay;

/**
 * Type of the unused argument of the Builder constructors in the ScreenInfoProto messages; it is always passed as null.
 */
public class ScreenInfoProtoBuilderTag {
}
