package com.a9.flow.history;

import com.j256.ormlite.dao.BaseDaoImpl;

import java.sql.SQLException;
import java.util.List;

/**
 * BaseModel class that provides basic database access to database base
 * {@link BaseDaoImpl}.
 *
 * @param <T>
 *            - Model which extends this base class.
 * @param <ID>
 *            - Id associated with Model object.
 */
public abstract class DatabaseBaseModel<T, ID> extends BaseDaoImpl<T, ID> {

    /**
     * Every model shares the singleton helper's connection source. The first construction opens
     * the database.
     */
    public DatabaseBaseModel(Class<T> c) throws SQLException {
        super(DatabaseHelper.getInstance().getConnectionSource(), c);
    }

    protected abstract T getModelInstance();

    public void save() throws SQLException {
        try {
            // Failures are printed, not thrown.
            createOrUpdate(getModelInstance());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    public void delete() throws SQLException {
        try {
            delete(getModelInstance());
        } catch (SQLException ex) {
        }
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<T> getAll() throws SQLException {
        List<T> list = null;
        try {
            list = queryForAll();
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Null means either no such row or a failed query.
     */
    public T getById(ID id) throws SQLException {
        T model = null;
        try {
            model = queryForId(id);
        } catch (Exception ex) {
        }
        return model;
    }

}
