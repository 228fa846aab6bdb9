/* Plain stand-in for the media library's MediaMachine (jp.ac.tokushima_u.db.media.grid): a machine of the grid. */
package jp.ac.tokushima_u.db.media.grid;

public interface MediaMachine {
}
