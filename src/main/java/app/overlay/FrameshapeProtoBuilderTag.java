package app.overlay;

/**
 * Type of the unused argument of the Builder constructors in the FrameshapeProto messages; it is always passed as null.
 */
public class FrameshapeProtoBuilderTag {
}
