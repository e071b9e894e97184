package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

/// Marker interface for request objects
public interface RequestBody extends Model {}
