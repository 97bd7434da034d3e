/*
 * A marker type for an iterable sequence of Extractor objects, adding no members of its own.
 */
package unnamed;

import com.bratavex.utils.iptv.nameparser.Extractor;

public interface ParsedNameList extends Iterable<Extractor<?>> {

}
