/*
 * Opens the app's SQLite database through OrmLite and owns its schema plus one data access object
 * per entity class. onCreate creates a table for each of eight classes. onUpgrade drops all eight
 * and calls onCreate, so every stored row is lost on any version change. Each getter builds its
 * Dao on first call and keeps it in a field. close clears those fields so later getters build
 * fresh ones.
 */
package bundle.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import bundle.android.model.vo.AssetVO;
import bundle.android.model.vo.CategoryTypeVO;
import bundle.android.model.vo.CustomFieldOptionsVO;
import bundle.android.model.vo.CustomFieldVO;
import bundle.android.model.vo.FieldVO;
import bundle.android.model.vo.RequestTypeVO;
import bundle.android.model.vo.WidgetVO;
import bundle.android.model.vo.streaming.ClientSpace;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.raltanex.plainview_tx.R;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper{
	
	public DatabaseHelper(Context context) {
		// Opening a database file stored at a lower version than 21 makes the platform call
		// onUpgrade, so raising this number wipes existing data. The raw resource is OrmLite's
		// table configuration file.
		super(context, "raltanex.sqlite", null, 21, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Both create and drop wrap SQLException in RuntimeException because these overrides
		// cannot throw the checked type. The failure therefore surfaces unchecked from whatever
		// call opened the database.
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, RequestTypeVO.class);
			TableUtils.createTable(connectionSource, CategoryTypeVO.class);
			TableUtils.createTable(connectionSource, WidgetVO.class);
			TableUtils.createTable(connectionSource, FieldVO.class);
			TableUtils.createTable(connectionSource, AssetVO.class);
			TableUtils.createTable(connectionSource, CustomFieldVO.class);
			TableUtils.createTable(connectionSource, CustomFieldOptionsVO.class);
			TableUtils.createTable(connectionSource, ClientSpace.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	// Any version change drops every table and creates them anew.
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true argument tells OrmLite to ignore errors, so a table missing from the old
			// schema does not stop the upgrade.
			TableUtils.dropTable(connectionSource, RequestTypeVO.class, true);
			TableUtils.dropTable(connectionSource, CategoryTypeVO.class, true);
			TableUtils.dropTable(connectionSource, WidgetVO.class, true);
			TableUtils.dropTable(connectionSource, FieldVO.class, true);
			TableUtils.dropTable(connectionSource, AssetVO.class, true);
			TableUtils.dropTable(connectionSource, CustomFieldVO.class, true);
			TableUtils.dropTable(connectionSource, CustomFieldOptionsVO.class, true);
			TableUtils.dropTable(connectionSource, ClientSpace.class, true);
			// Runs after all drops so each table is recreated empty. A RuntimeException thrown
			// from onCreate passes through this method, which catches only SQLException.
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop database", e);
			throw new RuntimeException(e);
		}
	}

	private Dao<RequestTypeVO, Integer> requestTypeDao = null;
	private RuntimeExceptionDao<RequestTypeVO, Integer> requestTypeRuntimeDao = null;

	/**
	 * The same pattern serves every getter below: getDao runs only while the field is null, and
	 * its result is returned on later calls until close resets the field. A SQLException from
	 * getDao reaches the caller and leaves the field null, so the next call retries.
	 */
	public final Dao<RequestTypeVO, Integer> getRequestTypeDao() throws SQLException {
		if (requestTypeDao == null)
			requestTypeDao = getDao(RequestTypeVO.class);
		return requestTypeDao;
	}

	private Dao<FieldVO, Integer> fieldDao = null;
	private RuntimeExceptionDao<FieldVO, Integer> fieldRuntimeDao = null;

	public final Dao<FieldVO, Integer> getFieldDao() throws SQLException {
		if (fieldDao == null)
			fieldDao = getDao(FieldVO.class);
		return fieldDao;
	}

	private Dao<ClientSpace, Integer> clientSpaceDao = null;
	private RuntimeExceptionDao<ClientSpace, Integer> clientSpaceRuntimeDao = null;

	public final Dao<ClientSpace, Integer> getClientSpaceDao() throws SQLException {
		if (clientSpaceDao == null)
			clientSpaceDao = getDao(ClientSpace.class);
		return clientSpaceDao;
	}

	private Dao<CategoryTypeVO, Integer> categoryTypeDao = null;
	private RuntimeExceptionDao<CategoryTypeVO, Integer> categoryTypeRuntimeDao = null;
	public final Dao<CategoryTypeVO, Integer> getCategoryTypeDao() throws SQLException {
		if (categoryTypeDao == null)
			categoryTypeDao = getDao(CategoryTypeVO.class);
		return categoryTypeDao;
	}

	private Dao<WidgetVO, Integer> widgetDao = null;
	private RuntimeExceptionDao<WidgetVO, Integer> widgetRuntimeDao = null;

	public final Dao<WidgetVO, Integer> getWidgetDao() throws SQLException {
		if (widgetDao == null)
			widgetDao = getDao(WidgetVO.class);
		return widgetDao;
	}

	private Dao<AssetVO, Integer> assetDao = null;
	private RuntimeExceptionDao<AssetVO, Integer> assetRuntimeDao = null;

	public final Dao<AssetVO, Integer> getAssetDao() throws SQLException {
		if (assetDao == null)
			assetDao = getDao(AssetVO.class);
		return assetDao;
	}

	private Dao<CustomFieldVO, Integer> customFieldDao = null;
	private RuntimeExceptionDao<CustomFieldVO, Integer> customFieldRuntimeDao = null;

	public final Dao<CustomFieldVO, Integer> getCustomFieldDao() throws SQLException {
		if (customFieldDao == null)
			customFieldDao = getDao(CustomFieldVO.class);
		return customFieldDao;
	}

	private Dao<CustomFieldOptionsVO, Integer> customFieldOptionsDao = null;
	private RuntimeExceptionDao<CustomFieldOptionsVO, Integer> customFieldOptionsRuntimeDao = null;

	public final Dao<CustomFieldOptionsVO, Integer> getCustomFieldOptionsDao() throws SQLException {
		if (customFieldOptionsDao == null)
			customFieldOptionsDao = getDao(CustomFieldOptionsVO.class);
		return customFieldOptionsDao;
	}

	@Override
	public void close() {
		// The cached Dao fields are cleared after the helper closes, so a getter called after
		// reopening asks getDao again instead of returning a Dao created for the earlier
		// connection.
		super.close();
		requestTypeDao = null;
		categoryTypeDao = null;
		widgetDao = null;
		fieldDao = null;
		customFieldDao = null;
		customFieldOptionsDao = null;
		assetDao = null;
		clientSpaceDao = null;

		requestTypeRuntimeDao = null;
		categoryTypeRuntimeDao = null;
		widgetRuntimeDao = null;
		fieldRuntimeDao = null;
		customFieldRuntimeDao = null;
		customFieldOptionsRuntimeDao = null;
		assetRuntimeDao = null;
		clientSpaceRuntimeDao = null;
	}
}
