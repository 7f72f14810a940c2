/*
 * Creates, updates, deletes and reads menu rows in dw_menu and their dw_menu_language and
 * dw_menu_parameter rows through the injected DAO. Tenant filtering is switched off for every DAO
 * operation here. post and putDrag first shift the sequence numbers of sibling menus with raw SQL
 * so the submitted rows fit in, and then execute the dataset. Tree reads select root rows, either
 * those with an empty parent_id or the given ids, and attachMenuChildRows then attaches each row's
 * children recursively. The authority reads first fetch permission codes from
 * IFunctionPermissionService and then filter the tree by those codes. Successful replies carry the
 * msg001 text.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.exceptions.DWArgumentException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWQueryCondition;
import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWQueryInfoBuilder;
import com.drarenor.app.dao.DWQueryOrderby;
import com.drarenor.app.dao.DWQueryValueOperator;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSet;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWDataTable;
import com.drarenor.app.data.DWReferenceDataRowCollection;
import com.drarenor.app.data.exceptions.DWDataOptimisticLockingException;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.dwapi.dwsys.service.IMenuService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

public class MenuService implements IMenuService {
    /**
     * Injected only when a bean qualified dw-dao exists; every select, update and execute below
     * goes through it.
     */
    @Autowired(required = false)
    @Qualifier("dw-dao")
    private DWDao dao;

    /**
     * Resolves the msg001 text that every success result carries; it is looked up with no
     * arguments and a null locale.
     */
    @Autowired
    private MessageSource messageSource;


    /**
     * Table names act both as keys of dataset tables and as query targets. The action and page
     * tables are dropped from incoming datasets before post and put.
     */
    private static final String TABLE_MENU = "dw_menu";
    private static final String TABLE_ACTION = "action";
    private static final String TABLE_PAGE = "page";
    private static final String TABLE_LANGUAGE = "dw_menu_language";
    private static final String TABLE_PARAMETER ="dw_menu_parameter";

    /**
     * COLUMN_STATE is the row-state key written into rows built here: "C" for parameter rows to
     * create and "d" for child menus to delete. COLUMN_MENU_ID and COLUMN_MENU_PARAMETER_MENUID
     * share the same column name.
     */
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_PARENT_ID = "parent_id";
    private static final String COLUMN_SEQUENCE = "sequence";
    private static final String COLUMN_MENU_ID = "menu_id";
    private static final String COLUMN_STATE = "$state";
    private static final String COLUMN_VERSION = "version";
    private static final String COLUMN_ICON_CLASS = "icon_class";
    private static final String COLUMN_DEFAULT_EXPAND = "default_expand";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_OPEN_MODE = "open_mode";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_CODE = "code";
    /**
     * This is a value of the type column, not a column name; on post, menu rows whose type equals
     * it get report parameter rows.
     */
    private static final String COLUMN_VALUE_FINEREPORT = "fineReport";
    private static final String COLUMN_REPORT_PARAMETER = "parameter";
    private static final String COLUMN_MENU_PARAMETER_MENUID = "menu_id";

    /**
     * Rejects a null dataset or one with no tables with DWArgumentException. It then gives each
     * menu row a new UUID id, points its language rows at that id, adds report parameters where
     * needed, shifts the siblings and executes the dataset.
     */
    @Override
    public Object post(DWDataSet dataset) throws Exception {
        if (dataset == null || dataset.getTables().size() == 0)
            throw new DWArgumentException("dataset", "dataset is null or empty!");

        // The dw_menu table must be present, since its rows are iterated with no check.
        DWDataTable dwMenuTable = dataset.getTable(TABLE_MENU);

        //排除不必要的dataTables
        dataset.getTables().remove(TABLE_ACTION);
        dataset.getTables().remove(TABLE_PAGE);

        // parentId and sequence are overwritten for each row, so after the loop only the last menu
        // row's values drive the sibling shift.
        Object result = null;
        String parentId = null;
        double sequence = 0.0;
        for(DWDataRow menuRow : dwMenuTable.getRows()) {
            //產生uuid直成為id
            UUID uuid = UUID.randomUUID();
            String newId = uuid.toString();
            // Any id sent by the client is replaced, so nested child rows must take the new id
            // from here.
            menuRow.set(COLUMN_ID,newId);
            parentId = (String) menuRow.get(COLUMN_PARENT_ID);
            // The cast needs a Double value; a null sequence fails on unboxing and any other
            // numeric type fails the cast.
            sequence = (double) menuRow.get(COLUMN_SEQUENCE);

            // Language rows are nested inside each menu row under the dw_menu_language key, and
            // setting menu_id links them to the newly generated id.
            DWReferenceDataRowCollection dwLanguageRows = (DWReferenceDataRowCollection) menuRow.get(TABLE_LANGUAGE);
            for (DWDataRow langRow : dwLanguageRows) {
                langRow.set(COLUMN_MENU_ID,newId);
            }
        }

        //如果有報表的菜單，則要為其補充報表參數
        if(existFinereport(dwMenuTable)){
            // This runs after ids are assigned, because each parameter row copies the menu row's
            // new id.
            addReportParameters(dataset);
        }

        //兄弟節點順序往後移，空出新增菜單的位置
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        // The same option serves both the raw shift and the dataset execute.
        option.setTenantEnabled(false);
        option.setManagementFieldEnabled(false);
        String sql = "update dw_menu set sequence = sequence + ? where parent_id = ? and sequence >= ? ";
        // The shift amount is the number of submitted rows. For example, 2 rows under parent P at
        // sequence 3.0 move siblings at 3 and 4 to 5 and 6, which frees 3 and 4. Because the shift
        // runs before execute, the new rows are not moved themselves.
        dao.update(option, sql, new Object[] { dwMenuTable.getRows().size() , parentId , sequence });
        result = dao.execute(dataset, option);
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);

    }

    /**
     * 判断菜单表中是否有报表的菜单
     * @param dwMenutable 菜单表
     */
    private boolean existFinereport(DWDataTable dwMenutable){
        // Returns at the first match. StringUtils.equals treats a null type as no match, and a
        // type value that is not a CharSequence fails the cast.
        for(DWDataRow row : dwMenutable.getRows()){
            if(StringUtils.equals((CharSequence) row.get("type"), COLUMN_VALUE_FINEREPORT)){
                return true;
            }
        }
        return false;
    }

    /**
     * 添加菜单参数表
     * @param dataset 提交的数据集
     */
    private void addReportParameters(DWDataSet dataset) throws Exception {
        // Creates dw_menu_parameter inside the submitted dataset, so the single execute in post
        // inserts the parameters together with the menus.
        DWDataTable dwMenuParameterTable = dataset.newTable(TABLE_PARAMETER);
        DWDataTable dwMenuTable = dataset.getTable(TABLE_MENU);

        for(DWDataRow row : dwMenuTable.getRows()){
            if(!StringUtils.equals((CharSequence) row.get("type"), COLUMN_VALUE_FINEREPORT)){
                continue;
            }
            String code =(String) row.get("code");
            String menuId = (String) row.get("id");
            // When a report cannot be fetched, an empty map comes back, which gives an empty list,
            // and nothing is added for that menu.
            Map<String,Object> report = getReport(code);
            List<Map<String,Object>> reportParameters =  getReportParameterList(report, menuId);
            if(!reportParameters.isEmpty()){
                dwMenuParameterTable.newRows(reportParameters);
            }
        }
    }

    /**
     * 获取报表元数据
     * @param code 报表code
     * @throws Exception
     */
    private Map<String,Object> getReport(String code) throws Exception{

        DWDefaultParameters params=new DWDefaultParameters();
        params.put("code", code);

        // Calls the get method of IReportService in the DWSys module with the caller's current
        // profile, passing the report code as the only parameter.
        DWServiceResult reportObject = (DWServiceResult)DWContainerContext.getInstance().invoke("DWSys", "IReportService", "get",params, DWServiceContext.getContext().getProfile());

        // Returns the data only on success with non-null data, and the data must be a Map for the
        // cast; otherwise it returns an empty map.
        if(reportObject.getSuccess() && reportObject.getData() != null){
            return (Map<String,Object>) reportObject.getData();
        }else{
            return new HashMap<>();
        }
    }

    /**
     * 获取报表参数
     * @param report  报表元数据
     */
    @SuppressWarnings("rawtypes")
    private List<Map<String,Object>> getReportParameterList(Map<String,Object> report,String menuId){
        // The list stored under "parameter" is returned as the same object, so its maps are
        // changed in place. A missing key yields a new empty list, and a value that is not a List
        // fails the cast.
        List<Map<String,Object>> result = (List) report.getOrDefault(COLUMN_REPORT_PARAMETER,new ArrayList<>()) ;
        //标记为新增并关联到菜单
        for (Map<String,Object> map : result){
            // Marking each map "C" makes execute insert it as a new row tied to the menu through
            // menu_id.
            map.put(COLUMN_STATE,"C");
            map.put(COLUMN_MENU_PARAMETER_MENUID,menuId);
        }
        return result;
    }

    /**
     * Executes the submitted changes without the action and page tables. An optimistic-locking
     * failure becomes a failed result with the text "id not exist", and any other exception
     * propagates.
     */
    @Override
    public Object put(DWDataSet dataset) throws Exception {
        if (dataset == null || dataset.getTables().size() == 0)
            throw new DWArgumentException("dataset", "dataset is null or empty!");

        //排除不必要的dataTables
        dataset.getTables().remove(TABLE_ACTION);
        dataset.getTables().remove(TABLE_PAGE);

        Object result = null;
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        option.setManagementFieldEnabled(false);
        try {
            result = dao.execute(dataset, option);
            return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
        } catch (DWDataOptimisticLockingException exception) {
            return DWServiceResultBuilder.build(false, "id not exist", result);
        }
    }

    /**
     * Before executing the submitted deletes, deletes each menu's descendants. Language and
     * parameter rows are deleted in cascade with each menu row.
     */
    @Override
    public Object delete(DWDataSet dataset) throws Exception {
        if (dataset == null || dataset.getTables().size() == 0)
            throw new DWArgumentException("dataset", "dataset is null or empty!");

        Object result = null;
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        option.addCascadeDeleting(TABLE_MENU, TABLE_LANGUAGE);
        option.addCascadeDeleting(TABLE_MENU, TABLE_PARAMETER);

        //删除子菜单
        DWDataTable dwMenuTable = dataset.getTable(TABLE_MENU);
        // A separate option is used for the child lookups, so they run with tenant filtering off
        // but without the cascade settings.
        DWDataSetOperationOption op = new DWDataSetOperationOption();
        op.setTenantEnabled(false);
        for(DWDataRow menuRow : dwMenuTable.getRows()) {
            String id = (String) menuRow.get(COLUMN_ID);

            DWQueryInfo queryInfo = new DWQueryInfo();
            // Only direct children are matched here; deeper levels are reached because the
            // recursive call repeats this lookup.
            queryInfo.addEqualInfo(COLUMN_PARENT_ID, id);
            queryInfo.setTableName(TABLE_MENU);
            queryInfo.setSelectFields(Arrays.asList(COLUMN_ID, COLUMN_VERSION));
            DWDataSet querySet = dao.select(queryInfo, op);
            DWDataTable dwSubTable = querySet.getTable(TABLE_MENU);

            // Descendants are deleted depth-first through recursive delete calls, each with its
            // own execute, before the parent batch runs. Each child row is built with its own version.
            for(DWDataRow subRow : dwSubTable.getRows()){
                String subId = (String) subRow.get(COLUMN_ID);

                DWDataSet subSet = new DWDataSet();
                Map< String , Object> subMap =  new HashMap<String , Object>();
                subMap.put(COLUMN_STATE, "d");
                subMap.put(COLUMN_ID, subId);
                // The version is read as any Number and stored as a double, so the child delete is
                // checked against the version the row had when it was selected.
                subMap.put(COLUMN_VERSION, ((Number) subRow.get(COLUMN_VERSION)).doubleValue());
                subSet.newTable(TABLE_MENU).newRow(subMap);
                // The returned result is discarded, so a child's "id not exist" failure does not
                // stop the parent delete.
                delete(subSet);
            }
        }


        try {
            result = dao.execute(dataset, option);
            return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
        } catch (DWDataOptimisticLockingException exception) {
            return DWServiceResultBuilder.build(false, "id not exist", result);
        }
    }

    /**
     * With no ids, the roots are menus with an empty parent_id; otherwise they are the rows with
     * the given ids. Children are attached with no permission filter. Rows are ordered by sequence
     * at every level.
     */
    @Override
    public Object getTree(List<Object> ids) throws Exception {

        //设置查询条件
        DWQueryInfo queryInfo = null;
        // parent_id is not selected; the tree's nesting carries that relation instead.
        List<String> selectFields = Arrays.asList(COLUMN_ID, COLUMN_TYPE, COLUMN_CODE, COLUMN_ICON_CLASS, COLUMN_SEQUENCE, COLUMN_VERSION);
        if (ids == null || ids.size() == 0) {
            queryInfo = new DWQueryInfo();
            queryInfo.addEqualInfo(COLUMN_PARENT_ID, "");
        } else {
            DWQueryInfoBuilder queryInfoBuilder = new DWQueryInfoBuilder();
            queryInfo = queryInfoBuilder
                    .setOids(ids)
                    .setPrimaryKeyName(COLUMN_ID)
                    .create();
        }
        queryInfo.setTableName(TABLE_MENU);
        queryInfo.setSelectFields(selectFields);
        queryInfo.getOrderfields().add(new DWQueryOrderby(COLUMN_SEQUENCE, "asc"));

        //设置option
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);

        //select dataset
        DWDataSet dataset = dao.select(queryInfo, option);

        //查询子菜单
        int maxLevel = 10;
        // Starting at level 1 with maxLevel 10 attaches children at levels 2 through 10: the call
        // with level 10 returns at once, so rows at level 10 get no child set.
        attachMenuChildRows(dataset, 1, maxLevel, selectFields, null, null, option);
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), dataset);
    }

    /**
     * Moves one menu to a new place. Only the first row of the primary table supplies parent_id
     * and sequence, and siblings are shifted by exactly 1. With no rows, nothing runs and the
     * result is a success with null data.
     */
    @Override
    public Object putDrag(DWDataSet dataset) throws Exception {
        if (dataset == null || dataset.getTables().size() == 0)
            throw new DWArgumentException("dataset", "dataset is null or empty!");

        Object result = null;
        DWDataTable dwMenuTable = dataset.getTables().getPrimaryTable();
        if(dwMenuTable.getRows().size()>0) {
            DWDataRow menuRow = dwMenuTable.getRows().get(0);
            String parentId = (String) menuRow.get(COLUMN_PARENT_ID);
            double sequence = (double) menuRow.get(COLUMN_SEQUENCE);

            DWDataSetOperationOption option = new DWDataSetOperationOption();
            option.setTenantEnabled(false);
            option.setManagementFieldEnabled(false);
            String sql = "update dw_menu set sequence = (sequence + 1) where parent_id = ? and sequence >= ? ";
            // For example, dropping a menu at sequence 2 under P moves siblings at 2 and 3 to 3
            // and 4; the dragged row is then written by execute.
            dao.update(option, sql, new Object[]{parentId, sequence});
            result = dao.execute(dataset, option);
        }
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
    }

    /**
     * Requires at least one id. Each id becomes an equality condition on id, and ORJoin turns them
     * into "any of these ids".
     */
    @Override
    public Object get(List<String> ids) throws Exception {
        if (ids == null || ids.size() == 0)
            throw new DWArgumentException("ids", "ids is null or empty!");

        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        // The cascade loads language and parameter tables with the menus, and both are removed
        // from the dataset before it is returned.
        option.addCascadeQuery(TABLE_MENU, TABLE_LANGUAGE);
        option.addCascadeQuery(TABLE_MENU, TABLE_PARAMETER);

        DWQueryInfo queryInfo = new DWQueryInfo();
        for(String id : ids)
            queryInfo.addEqualInfo(COLUMN_ID, id);
        queryInfo.getCondition().ORJoin();

        DWDataSet dataset = dao.select(queryInfo, "select * from dw_menu", option);
        dataset.getTables().remove(TABLE_LANGUAGE);
        dataset.getTables().remove(TABLE_PARAMETER);
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), dataset);
    }

    /**
     * Passes an empty code list and no product to the permission lookup. When no codes come back,
     * the result is a success whose data is null.
     */
    @Override
    public Object getAuthority() throws Exception {
        List<String> nullList= new ArrayList<>();
        List<String> codes = getPermissionCodes(nullList,null);
        DWDataSet dataset=null;
        if(codes.size()>0){
            dataset = getMenuDataSet(codes);
        }
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), dataset);
    }

    /**
     * Like the overload above, except that a non-empty product is forwarded to narrow the
     * permission lookup.
     */
    @Override
    public Object getAuthority(String product) throws Exception {
        List<String> nullList= new ArrayList<>();
        List<String> codes = getPermissionCodes(nullList,product);
        DWDataSet dataset=null;
        if(codes.size()>0){
            dataset = getMenuDataSet(codes);
        }
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), dataset);
    }

    /**
     * Selects root menus where parent_id is empty AND (type is category or externalUrl OR code is
     * one of the permitted codes). Children are then attached with the same filter at every level.
     */
    private DWDataSet getMenuDataSet(List<String> codes) throws Exception
    {
        DWQueryInfo queryInfo = new DWQueryInfo();
        Object[] codeFieldInfo=codes.toArray();
        // These two types pass the filter whatever the permission codes, so category and external
        // link menus always show when their parent is reached.
        Object[] typeFieldInfo=Arrays.asList("category","externalUrl").toArray();
        List<String> selectFields = Arrays.asList(COLUMN_ID, COLUMN_TYPE, COLUMN_CODE, COLUMN_ICON_CLASS, COLUMN_SEQUENCE, COLUMN_DEFAULT_EXPAND,COLUMN_URL,COLUMN_OPEN_MODE);
        queryInfo.addEqualInfo(COLUMN_PARENT_ID, "");

        DWQueryCondition secondConditionGroup = new DWQueryCondition();
        //子条件：type 在指定类型中，或 code 在权限代码中，用 OR 拼接
        secondConditionGroup.addFieldInfo(COLUMN_TYPE, DWQueryValueOperator.IN, typeFieldInfo);
        secondConditionGroup.addFieldInfo(COLUMN_CODE, DWQueryValueOperator.IN, codeFieldInfo);
        secondConditionGroup.ORJoin();
        //使用AND拼接一二级子条件，结果集为:[A] AND ([B] or [C]);
        queryInfo.getCondition().addCondition(secondConditionGroup);

        queryInfo.setTableName(TABLE_MENU);
        queryInfo.setSelectFields(selectFields);
        queryInfo.getOrderfields().add(new DWQueryOrderby(COLUMN_SEQUENCE, "asc"));

        //設置option
        DWDataSetOperationOption option = new DWDataSetOperationOption();
        option.setTenantEnabled(false);
        option.addCascadeQuery(TABLE_MENU, TABLE_PARAMETER);
        //select dataset
        DWDataSet dataset = dao.select(queryInfo, option);
        // Only the root dataset has dw_menu_parameter removed; child datasets are left as their
        // selects return them.
        dataset.getTables().remove(TABLE_PARAMETER);
        //查詢子菜單
        int maxLevel = 10;
        attachMenuChildRows(dataset, 1, maxLevel, selectFields, codeFieldInfo, typeFieldInfo, option);
        return dataset;
    }

    /**
     * The codes list is sent as the "code" parameter and the product only when it is non-empty. A
     * failed response yields an empty list. The data must be a list of maps, and each map's code
     * is collected with duplicates kept.
     */
    private List<String> getPermissionCodes(List<String> codes,String product) throws Exception {
        List<String> result=new ArrayList<>();
        DWDefaultParameters para=new DWDefaultParameters();
        para.put("code", codes);
        if(product!=null&&!product.isEmpty()){
            para.put("product", product);
        }
        DWServiceResult response = (DWServiceResult) DWContainerContext.getInstance().invoke("DWSys", "IFunctionPermissionService", "get", para, DWServiceContext.getContext().getProfile());
        if(response.getSuccess())
        {
            List<Map<String, Object>> data= (List<Map<String, Object>>) response.getData();
            for(Map<String, Object> cell:data)
            {
                result.add((String) cell.get("code"));
            }
        }
        return result;
    }

    /**
     * Rejects a null or empty language. The language is bound to the single placeholder, and the
     * rows are returned under the dw_menu_language key.
     */
    @Override
    public Object getLanguage(String language) throws Exception {
        if(language==null||language.isEmpty())
            throw new DWArgumentException("language", "language is null or empty!");
        //使用raw query
        Object result= dao.select("select menu_id,name from dw_menu_language where language = ? -${tenantsid}", new Object[]{language});
        Map<String,Object> dwMenu =new HashMap<>();
        dwMenu.put(TABLE_LANGUAGE,result);
        return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), dwMenu);
    }

    /**
     * Each row of the primary table gets a dataset of its children, ordered by sequence, stored
     * under the dw_menu column. The children are filled in recursively before the set is attached.
     * The type/code filter is applied only when both arrays are non-null.
     */
    private void attachMenuChildRows(DWDataSet dataset, int currentLevel, int maxLevel, List<String> selectFields, Object[] codeFieldInfo, Object[] typeFieldInfo, DWDataSetOperationOption option) throws Exception {
        // The level is incremented before the check, so a call with maxLevel - 1 still queries and
        // the call after it stops.
        if (++currentLevel > maxLevel)
            return;

        List<DWDataRow> masterRows = new ArrayList<>();
        // Rows are copied into a separate list, so the loop runs over a snapshot rather than the
        // table's own row collection.
        masterRows.addAll(dataset.getTables().getPrimaryTable().getRows().stream().collect(Collectors.toList()));
        for (DWDataRow row : masterRows) {
            DWQueryInfo queryInfo = new DWQueryInfo(TABLE_MENU);
            queryInfo.addEqualInfo(COLUMN_PARENT_ID, row.get(COLUMN_ID));
            queryInfo.setSelectFields(selectFields);
            queryInfo.getOrderfields().add(new DWQueryOrderby(COLUMN_SEQUENCE, "asc"));
            if(typeFieldInfo!=null&&codeFieldInfo!=null) {
                DWQueryCondition secondConditionGroup = new DWQueryCondition();
                secondConditionGroup.addFieldInfo(COLUMN_TYPE, DWQueryValueOperator.IN, typeFieldInfo);
                secondConditionGroup.addFieldInfo(COLUMN_CODE, DWQueryValueOperator.IN, codeFieldInfo);
                secondConditionGroup.ORJoin();
                queryInfo.getCondition().addCondition(secondConditionGroup);
            }

            DWDataSet childMenuDataset;
            // Both callers in this class pass a non-null option, so the branch without an option
            // is not taken from here.
            if (option == null)
                childMenuDataset = dao.select(queryInfo);
            else
                childMenuDataset = dao.select(queryInfo, option);
            attachMenuChildRows(childMenuDataset, currentLevel, maxLevel, selectFields, codeFieldInfo, typeFieldInfo, option);
            row.set(TABLE_MENU, childMenuDataset);
        }
    }


}
