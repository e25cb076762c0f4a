package com.fendaza.ezmaxmobile.db;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.RowSetDynaClass;

/**
 * Modified DynaClass that adds mapping for SQL_BIGINT.
 */
public class CustomRowSetDynaClass extends RowSetDynaClass {
    /**
     * Set by the super constructor through setUseColumnLabel before the properties are made; it has
     * no initializer, so the value stays once this class's own construction runs.
     */
    private boolean useColumnLabel;

    public CustomRowSetDynaClass(final ResultSet resultSet) throws SQLException {
        super(resultSet);
    }

    public CustomRowSetDynaClass(final ResultSet resultSet, final boolean lowerCase)
            throws SQLException {
        super(resultSet, lowerCase);
    }

    public CustomRowSetDynaClass(final ResultSet resultSet, final boolean lowerCase,
            final int limit) throws SQLException {
        super(resultSet, lowerCase, limit);
    }

    public CustomRowSetDynaClass(final ResultSet resultSet, final int limit) throws SQLException {
        super(resultSet, limit);
    }

    public CustomRowSetDynaClass(final ResultSet resultSet, final boolean lowerCase,
            final boolean useColumnLabel) throws SQLException {
        super(resultSet, lowerCase, useColumnLabel);
    }

    public void setUseColumnLabel(final boolean useColumnLabel) {
        super.setUseColumnLabel(useColumnLabel);
        this.useColumnLabel = useColumnLabel;
    }

    /**
     * Maps SQL types to fixed Java classes instead of relying on the driver's column class name.
     */
    protected DynaProperty createDynaProperty(final ResultSetMetaData metadata, final int i)
            throws SQLException {
        // This sits outside the try, so a failure reading the name is thrown to the caller. The
        // name is the column label (its alias) when useColumnLabel was passed.
        String columnName = useColumnLabel ? metadata.getColumnLabel(i) : metadata.getColumnName(i);

        if (lowerCase) {
            columnName = columnName.toLowerCase();
        }

        String javaClassName = null;
        int sqlColumnType = 0;

        try {
            sqlColumnType = metadata.getColumnType(i);
            // FLOAT and DOUBLE share Double, and NUMERIC and DECIMAL share BigDecimal.
            switch (sqlColumnType) {
                // Add support for SQL_BIGINT
                case Types.BIGINT:
                    return new DynaProperty(columnName, Long.class);
                case Types.CLOB:
                    return new DynaProperty(columnName, Clob.class);
                case Types.NUMERIC:
                case Types.DECIMAL:
                    return new DynaProperty(columnName, BigDecimal.class);

                case Types.INTEGER:
                    return new DynaProperty(columnName, Integer.class);

                case Types.FLOAT:
                case Types.DOUBLE:
                    return new DynaProperty(columnName, Double.class);
                case Types.DATE:
                    return new DynaProperty(columnName, Date.class);
                case Types.TIME:
                    return new DynaProperty(columnName, Time.class);
                case Types.TIMESTAMP:

                    return new DynaProperty(columnName, Timestamp.class);

                default: // Includes BINARY, CHAR, VARCHAR, LONGVARCHAR
                    javaClassName = metadata.getColumnClassName(i);
                    break;
            }
        } catch (SQLException ex) {
        }

        Class clazz = Object.class;

        if (javaClassName != null) {
            // byte[] columns get no property at all.
            if (javaClassName.equals("byte[]")) {
                return null;
            }

            clazz = loadClass(javaClassName);
        }
        return new DynaProperty(columnName, clazz);

    }
}
