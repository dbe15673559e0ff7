/**
 * Holds a shared one-character separator string built from a control character.
 */
interface ControlChars {
   String SEPARATOR = String.valueOf('\u0019');
}
