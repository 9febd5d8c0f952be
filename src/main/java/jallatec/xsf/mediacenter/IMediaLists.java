/*
 * Empty public class with no members in the media center package.
 */
package jallatec.xsf.mediacenter;

public class IMediaLists {
}
