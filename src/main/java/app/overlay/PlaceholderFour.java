package app.overlay;

public class PlaceholderFour {
}
