/*
 * Names a String-to-String mapping that may throw any Exception.
 */
package de.cyletix.wms.print.label;

import de.cyletix.wms.util.Fn;

interface Replacer extends Fn.Mapper<String, String, Exception> {

}
