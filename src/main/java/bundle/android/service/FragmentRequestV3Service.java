/*
 * Loads the request types and categories for one client from the local ORMLite database on a
 * background task, then builds a parent-to-children tree of them in a static map on Model and
 * broadcasts when it is done. Request-type rows are filtered by their survey flag, and each
 * category row becomes a RequestTypeVO flagged as a category so both kinds can share one list. The
 * list is grouped by parent category id, and categories left with no children are pruned
 * recursively. A non-negative local_client_id extra selects that client and
 * Model.localRelationMap. Otherwise client 1438 is queried and Model.relationMap is rebuilt.
 */
package bundle.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import bundle.android.PublicStuffApplication;
import bundle.android.db.DatabaseHelper;
import bundle.android.model.vo.CategoryTypeVO;
import bundle.android.model.vo.Model;
import bundle.android.model.vo.RequestTypeVO;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.raltanex.plainview_tx.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FragmentRequestV3Service extends IntentService {
	private PublicStuffApplication application;
	/**
	 * Created once per service instance and handed to the task as its only parameter. It is
	 * cleared at the start of every run, so it holds just the latest run's rows.
	 */
	private CopyOnWriteArrayList<RequestTypeVO> requestTypes;
	/**
	 * Null between runs. It is fetched from OpenHelperManager at the start of a run and released
	 * and nulled at the end of it.
	 */
	DatabaseHelper databaseHelper;
	/**
	 * When true, only rows whose is_survey flag is set are kept. When false, only the other rows
	 * are kept.
	 */
	boolean surveyOnly = false;
	/**
	 * -1 means no local client was requested. Any value of zero or more picks that client and the
	 * local map, and is echoed back in the broadcast.
	 */
	int localClientId = -1;

	public FragmentRequestV3Service() {
		super("FragmentRequestV3Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		application = (PublicStuffApplication) getApplicationContext();
		if(requestTypes == null) {
			requestTypes = new CopyOnWriteArrayList<RequestTypeVO>();
		}

		intent.getStringExtra(Model.EXTRA_CATEGORY_ID);
		// Falls back to -1 when the intent carries no such extra.
		localClientId = intent.getIntExtra("local_client_id", -1);

		new AsyncTask<CopyOnWriteArrayList<RequestTypeVO>, Void, Void>(){
			private CopyOnWriteArrayList<RequestTypeVO> resultList;
			final FragmentRequestV3Service service = FragmentRequestV3Service.this;

			@Override
			protected void onPreExecute() {
			}

			@SuppressWarnings("deprecation")
			@Override
			protected Void doInBackground(CopyOnWriteArrayList<RequestTypeVO>... params) {
				// resultList is the service's requestTypes list itself, so the clear and the adds
				// below change that field directly.
				this.resultList = params[0];
				try {
					resultList.clear();
					// get our dao
					if (service.databaseHelper == null) {
						// The helper is fetched for this run and released when the run ends.
						service.databaseHelper = OpenHelperManager.getHelper(
								FragmentRequestV3Service.this,
								DatabaseHelper.class);
					}

					Dao<RequestTypeVO, Integer> requestTypeDao = service.databaseHelper.getRequestTypeDao();
					Dao<CategoryTypeVO, Integer> categoryDao = service.databaseHelper.getCategoryTypeDao();

					QueryBuilder<RequestTypeVO, Integer> qb = requestTypeDao.queryBuilder();
					QueryBuilder<CategoryTypeVO, Integer> catQb = categoryDao.queryBuilder();
					//now query
					qb.where().eq("client_id",localClientId >= 0 ? localClientId : 1438);
					catQb.where().eq("client_id",localClientId >= 0 ? localClientId : 1438);
					qb.groupBy("name");
					catQb.groupBy("name");
					// The built query is run raw so that each column comes back as a string that
					// can be looked up by column name.
					String sql = qb.prepareStatementString();

					GenericRawResults<String[]> results =requestTypeDao.queryRaw(sql);
					String [] result = results.getColumnNames();
					int rowId = Arrays.asList(result).indexOf("id");
					try {
						for (String[] resultArray : results) {
							// Rows whose id does not parse as an int are skipped. A null id is
							// skipped too, since Integer.parseInt throws NumberFormatException for
							// null.
							if (isNumeric(resultArray[rowId])) {
								RequestTypeVO myRequest = new RequestTypeVO();
								// Numeric columns are parsed with Integer.parseInt. For flag
								// columns, 0 means false and any other value means true. A null or
								// non-numeric value throws, which ends reading of all later rows
								// through the catch below.
								myRequest.setAsset_id((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("asset_id")])));
								myRequest.setCategoryId(resultArray[Arrays.asList(result).indexOf("category_id")]);
								myRequest.setClient_id((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("client_id")])));
								myRequest.setConfirmation(resultArray[Arrays.asList(result).indexOf("confirmation")]);
								myRequest.setDescription(resultArray[Arrays.asList(result).indexOf("description")]);
								myRequest.setDisableDescription(resultArray[Arrays.asList(result).indexOf("disable_description")]);
								myRequest.setDisableTitle(resultArray[Arrays.asList(result).indexOf("disable_title")]);
								myRequest.setForcePrivate(resultArray[Arrays.asList(result).indexOf("force_private")]);
								myRequest.setHasCustomField((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("hasCustomField")]) == 0 ? false:true));
								// The object's id comes from the request_type_id column, not from
								// the row's id column that was checked above.
								myRequest.setId((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("request_type_id")])));
								myRequest.setImage(resultArray[Arrays.asList(result).indexOf("image")]);
								myRequest.setIs_public((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("is_public")])));
								myRequest.setIs_survey((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("is_survey")]) == 0 ? false:true));
								myRequest.setIsCategory((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("isCategory")]) == 0 ? false:true));
								myRequest.setIsCategoryEmpty((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("isCategoryEmpty")]) == 0 ? false:true));
								myRequest.setName(resultArray[Arrays.asList(result).indexOf("name")]);
								myRequest.setRequire_address((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("require_address")])));
								myRequest.setSelected((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("isSelected")]) == 0 ? false:true));
								myRequest.setSpace_id((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("space_id")])));

								// The order, allow_anonymous and address_requirement columns are
								// optional. When a column is absent or null, the defaults are -1,
								// -1 and the empty string.
								if(Arrays.asList(result).contains("order")) {
									if(resultArray[Arrays.asList(result).indexOf("order")] != null)
										myRequest.setOrder(Double.parseDouble(resultArray[Arrays.asList(result).indexOf("order")]));
									else
										myRequest.setOrder(-1d);
								} else
									myRequest.setOrder(-1d);

								if(Arrays.asList(result).contains("allow_anonymous")) {
									if(resultArray[Arrays.asList(result).indexOf("allow_anonymous")] != null)
										myRequest.setAllow_anonymous((Integer.parseInt(resultArray[Arrays.asList(result).indexOf("allow_anonymous")])));
									else
										myRequest.setAllow_anonymous(-1);
								} else
									myRequest.setAllow_anonymous(-1);

								if(Arrays.asList(result).contains("address_requirement")) {
									if(resultArray[Arrays.asList(result).indexOf("address_requirement")] != null)
										myRequest.setAddress_requirement(resultArray[Arrays.asList(result).indexOf("address_requirement")]);
									else
										myRequest.setAddress_requirement("");
								} else
									myRequest.setAddress_requirement("");

								if(service.surveyOnly) {
									if(myRequest.getIs_survey()) {
										resultList.add(myRequest);
									}
								} else {
									if(!myRequest.getIs_survey()) {
										resultList.add(myRequest);
									}
								}
							}
						}
					}
					catch (Exception e) {
						// Any failure while reading rows is logged and stops the loop. Rows
						// already added stay in resultList.
						Log.e("Error", e.getMessage());
					}
					// The raw results are closed and the builder is reset before the category
					// query reuses the same DAOs.
					results.close();
					qb.reset();

					GenericRawResults<String[]> catResults = categoryDao.queryRaw(catQb.prepareStatementString());
					String [] categoryResult = catResults.getColumnNames();
					int catRowId = Arrays.asList(categoryResult).indexOf("id");
					ArrayList<CategoryTypeVO> subCategoryList = new ArrayList<CategoryTypeVO>();
					try {
						for (String[] resultArray : catResults) {
							// Each category row becomes a list entry flagged as a category. Its
							// categoryChildId is its own type id, so its children are found under
							// that key. Its categoryId is its parent, so it is filed under the
							// parent.
							if (isNumeric(resultArray[catRowId])) {
								CategoryTypeVO myCategory = new CategoryTypeVO();
								myCategory.setClient((Integer.parseInt(resultArray[Arrays.asList(categoryResult).indexOf("client_id")])));
								myCategory.setCategory_type_id((Integer.parseInt(resultArray[Arrays.asList(categoryResult).indexOf("category_type_id")])));
								myCategory.setDateCreated(resultArray[Arrays.asList(categoryResult).indexOf("date_created")]);
								myCategory.setDescription(resultArray[Arrays.asList(categoryResult).indexOf("description")]);
								myCategory.setImage(resultArray[Arrays.asList(categoryResult).indexOf("image")]);
								myCategory.setGovCreator(resultArray[Arrays.asList(categoryResult).indexOf("gov_creator")]);
								myCategory.setName(resultArray[Arrays.asList(categoryResult).indexOf("name")]);
								myCategory.setParent(resultArray[Arrays.asList(categoryResult).indexOf("parent")]);

								RequestTypeVO requestTypeCategory = new RequestTypeVO();
								// For example, "parks" becomes "Parks".
								requestTypeCategory.setName(capitalize(myCategory.getName()));
								requestTypeCategory.setCategoryChildId(myCategory.getCategory_type_id());
								requestTypeCategory.setCategoryId(String.valueOf(myCategory.getParent()));
								requestTypeCategory.setIsCategory(true);
								requestTypeCategory.setImage(myCategory.getImage());
								requestTypeCategory.setIsCategoryEmpty(false);
								requestTypeCategory.setDescription(myCategory.getDescription());
								resultList.add(requestTypeCategory);

							}
						}
					}
					catch (Exception e) {
						Log.e("Error", e.getMessage());
					}

					for(CategoryTypeVO pCategory : subCategoryList) {
						catQb.where().eq("parent", pCategory.getCategory_type_id()).and().eq("client_id", localClientId >= 0 ? localClientId : 1438);
						qb.where().eq("category_id", pCategory.getCategory_type_id()).and().eq("client_id",localClientId >= 0 ? localClientId : 1438);

						GenericRawResults<String[]> childCategoryRows = categoryDao.queryRaw(catQb.prepareStatementString());
						GenericRawResults<String[]> childTypeRows = requestTypeDao.queryRaw(qb.prepareStatementString());

						ArrayList<CategoryTypeVO> childCategories = new ArrayList<CategoryTypeVO>();
						ArrayList<RequestTypeVO> childTypes = new ArrayList<RequestTypeVO>();
						String[] childCategoryColumns = childCategoryRows.getColumnNames();
						//loop through and grab id's and query for the full object
						int idRow = Arrays.asList(childCategoryColumns).indexOf("id");
						for(String[] childCategoryRow : childCategoryRows) {
							//get the ID
							CategoryTypeVO cat = categoryDao.queryForId(Integer.valueOf(childCategoryRow[idRow]));
							childCategories.add(cat);
						}


						//loop through and grab id's and query for the full object
						String[] childTypeColumns = childTypeRows.getColumnNames();
						int childIdRow =  Arrays.asList(childTypeColumns).indexOf("id");
						for(String[] childTypeRow : childTypeRows) {
							RequestTypeVO childType = requestTypeDao.queryForId(Integer.valueOf(childTypeRow[childIdRow]));
							childTypes.add(childType);
						}

						if(childTypes.isEmpty() && (childCategories.isEmpty() || childCategories.size() <= 1)) {
							if(!(pCategory.getCategory_type_id() == 784 || childTypes.isEmpty())) {
								RequestTypeVO requestTypeCategory = new RequestTypeVO();
								requestTypeCategory.setName(capitalize(pCategory.getName()));
								requestTypeCategory.setCategoryChildId(pCategory.getCategory_type_id());
								requestTypeCategory.setCategoryId(String.valueOf(pCategory.getParent()));
								requestTypeCategory.setIsCategory(true);
								requestTypeCategory.setImage(pCategory.getImage());
								requestTypeCategory.setIsCategoryEmpty(false);
								requestTypeCategory.setDescription(pCategory.getDescription());
								resultList.add(requestTypeCategory);
							}
						} else if(!(pCategory.getCategory_type_id() == 784 || childTypes.isEmpty())){
							RequestTypeVO requestTypeCategory = new RequestTypeVO();
							requestTypeCategory.setName(capitalize(pCategory.getName()));
							requestTypeCategory.setCategoryChildId(pCategory.getCategory_type_id());
							requestTypeCategory.setCategoryId(String.valueOf(pCategory.getParent()));
							requestTypeCategory.setIsCategory(true);
							requestTypeCategory.setImage(pCategory.getImage());
							requestTypeCategory.setIsCategoryEmpty(false);
							requestTypeCategory.setDescription(pCategory.getDescription());
							resultList.add(requestTypeCategory);
						}
					}

					catResults.close();
					catQb.reset();

					// Drops the DAOs cached by DaoManager now that this run's queries are
					// finished.
					DaoManager.clearDaoCache();
					DaoManager.clearCache();

					// A fresh map replaces the previous one for the chosen scope, so entries from
					// earlier runs do not linger. The other scope's map is left untouched.
					if(localClientId >= 0)
						Model.localRelationMap = new TreeMap<Integer, CopyOnWriteArrayList<RequestTypeVO>>();
					else
						Model.relationMap = new TreeMap<Integer, CopyOnWriteArrayList<RequestTypeVO>>();

					// put all the categories in a map with their id as key
					for(int i = 0; i < resultList.size(); i++) {
						// Entries are keyed by parent category id. A null id or the text "null"
						// maps to key 0, the top level. For example, entries with categoryId "12",
						// "12" and "null" give key 12 two entries and key 0 one entry.
						int key = 0;
						if(resultList.get(i).getCategoryId() != null && !resultList.get(i).getCategoryId().contentEquals("null"))
							key = Integer.valueOf(resultList.get(i).getCategoryId());

						if(localClientId >= 0) {
							if(!Model.localRelationMap.containsKey(key)) {
								CopyOnWriteArrayList<RequestTypeVO> singleEntryList = new CopyOnWriteArrayList<RequestTypeVO>() ;
								singleEntryList.add(resultList.get(i));
								Model.localRelationMap.put(key, singleEntryList);
							} else {
								// The existing list is mutated in place, so the put stores the
								// same reference back.
								CopyOnWriteArrayList<RequestTypeVO> currentCategoryList = Model.localRelationMap.get(key);
								currentCategoryList.add(resultList.get(i));
								Model.localRelationMap.put(key, currentCategoryList);
							}
						} else {
							if(!Model.relationMap.containsKey(key)) {
								CopyOnWriteArrayList<RequestTypeVO> singleEntryList = new CopyOnWriteArrayList<RequestTypeVO>() ;
								singleEntryList.add(resultList.get(i));
								Model.relationMap.put(key, singleEntryList);
							} else {
								CopyOnWriteArrayList<RequestTypeVO> currentCategoryList = Model.relationMap.get(key);
								currentCategoryList.add(resultList.get(i));
								Model.relationMap.put(key, currentCategoryList);
							}
						}
					}

					// check for and remove categories without children
					if(localClientId >= 0) {
						// Pruning starts from the top-level key 0 and is skipped when nothing was
						// grouped.
						if(Model.localRelationMap.size() > 0)
							service.pruneLocalEmptyCategories(0);
					} else {
						if(Model.relationMap.size() > 0)
							service.pruneEmptyCategories(0);
					}
				}
				catch (SQLException e) {
					// A SQL failure is only printed. The helper is still released and
					// onPostExecute still broadcasts.
					e.printStackTrace();
				}
				// Releasing here pairs with the getHelper call at the start of the run, so every
				// run leaves the helper null again.
				if (service.databaseHelper != null) {
					OpenHelperManager.releaseHelper();
					service.databaseHelper = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				// Receivers match on the Model.EXTRA_INTENT_SERVICE action. The local client id is
				// added only for local runs, so a receiver can tell which map was rebuilt.
				Intent resultIntent = new Intent();
				resultIntent.setAction(Model.EXTRA_INTENT_SERVICE);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(Model.EXTRA_INTENT_SERVICE, service.getResources().getText(R.string.requestypeservice));
				if(service.localClientId >= 0)
					resultIntent.putExtra("local_client_id", service.localClientId);
				service.sendBroadcast(resultIntent);
			}		}.execute(requestTypes);
	}

	// recursive method to prune empty categories
	private CopyOnWriteArrayList<RequestTypeVO> pruneEmptyCategories(int key) {
		// Depth-first: each category entry under key is pruned through its own child id first. It
		// is then removed from the list when its children are absent or empty. Removing while
		// iterating works because a CopyOnWriteArrayList iterator walks a snapshot. Example: key 0
		// holds category A (child id 5) and type T, and there is no key 5. The recursion returns
		// null, so A is removed and key 0 keeps only T. A category whose only children were empty
		// categories becomes empty itself and is removed one level up.
		if (key == 0) {
			// top level category, so go through children
			for (RequestTypeVO myRTVO : Model.relationMap.get(key)) {
				if (myRTVO.getIsCategory()) {
					CopyOnWriteArrayList<RequestTypeVO> childrenList = pruneEmptyCategories(myRTVO.getCategoryChildId());
					if (childrenList != null && !childrenList.isEmpty()) {
						// it has children, so keep it
						continue;
					} else {
						CopyOnWriteArrayList<RequestTypeVO> currentCategoryList = Model.relationMap.get(key);
						currentCategoryList.remove(myRTVO);
						Model.relationMap.put(key, currentCategoryList);
					}
				}
			}
			return Model.relationMap.get(key);
		} else if (!Model.relationMap.containsKey(key)) {
			return null;
		} else {
			for (RequestTypeVO myRTVO : Model.relationMap.get(key)) {
				if (myRTVO.getIsCategory()) {
					CopyOnWriteArrayList<RequestTypeVO> childrenList = pruneEmptyCategories(myRTVO.getCategoryChildId());
					if (childrenList != null && !childrenList.isEmpty()) {
						// it has children, so keep it
						continue;
					} else {
						CopyOnWriteArrayList<RequestTypeVO> currentCategoryList = Model.relationMap.get(key);
						currentCategoryList.remove(myRTVO);
						Model.relationMap.put(key, currentCategoryList);
					}
				}
			}
			return Model.relationMap.get(key);
		}
	}

	// recursive method to prune empty local categories
	private CopyOnWriteArrayList<RequestTypeVO> pruneLocalEmptyCategories(int key) {
		// Mirrors pruneEmptyCategories step for step, but reads and edits Model.localRelationMap
		// instead of Model.relationMap.
		if (key == 0) {
			// top level category, so go through children
			for (RequestTypeVO myRTVO : Model.localRelationMap.get(key)) {
				if (myRTVO.getIsCategory()) {
					CopyOnWriteArrayList<RequestTypeVO> childrenList = pruneLocalEmptyCategories(myRTVO.getCategoryChildId());
					if (childrenList != null && !childrenList.isEmpty()) {
						// it has children, so keep it
						continue;
					} else {
						CopyOnWriteArrayList<RequestTypeVO> currentCategoryList = Model.localRelationMap.get(key);
						currentCategoryList.remove(myRTVO);
						Model.localRelationMap.put(key, currentCategoryList);
					}
				}
			}
			return Model.localRelationMap.get(key);
		} else if (!Model.localRelationMap.containsKey(key)) {
			return null;
		} else {
			for (RequestTypeVO myRTVO : Model.localRelationMap.get(key)) {
				if (myRTVO.getIsCategory()) {
					CopyOnWriteArrayList<RequestTypeVO> childrenList = pruneLocalEmptyCategories(myRTVO.getCategoryChildId());
					if (childrenList != null && !childrenList.isEmpty()) {
						// it has children, so keep it
						continue;
					} else {
						CopyOnWriteArrayList<RequestTypeVO> currentCategoryList = Model.localRelationMap.get(key);
						currentCategoryList.remove(myRTVO);
						Model.localRelationMap.put(key, currentCategoryList);
					}
				}
			}
			return Model.localRelationMap.get(key);
		}
	}

	/**
	 * Returns true only when the whole string parses as an int. "42" and "-3" pass; "4.2", "" and
	 * null fail.
	 */
	private static boolean isNumeric(String str) {
		boolean flag;
		try{
			Integer.parseInt(str);
			flag = true;
		}
		catch(NumberFormatException n) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Upper-cases only the first character, for example "water main" becomes "Water main". An
	 * empty string is returned unchanged, and a null argument throws NullPointerException.
	 */
	public static String capitalize(String str) {
		if(str.length() == 0)
			return str;
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
}
