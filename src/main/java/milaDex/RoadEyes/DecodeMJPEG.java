/*
 * Declares an empty class with no fields or methods.
 */
package milaDex.RoadEyes;

public class DecodeMJPEG{
}
