/*
 * Supplies JSON null as the default value for any type, ignoring the type argument.
 */
package com.fendaza.ezmaxmobile.json.preprocessors;

import net.sf.json.JSONNull;
import net.sf.json.processors.DefaultValueProcessor;

public class NullDefaultValueProcessor implements DefaultValueProcessor {

	@SuppressWarnings("rawtypes")
	@Override
	public Object getDefaultValue(Class type) {
		return JSONNull.getInstance();
	}

}
