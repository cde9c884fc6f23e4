package unnamed;

// PLACEHOLDER: to be written
final class MathUtil {
}
