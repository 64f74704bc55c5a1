package app.overlay;

public class PlaceholderThree {
}
