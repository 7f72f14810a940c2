/*
 * Reads metadata from DWMetadataContainer. Table reads return RDBMS metadata, either whole or for
 * one field, and both getUIFieldsMetadata overloads return null. For a program number,
 * getUIMetadata groups the UI length, nullable, format and enum values of each field under the
 * table named in that field's ui.tableName attribute. The result is a map with the name, a
 * resource value and the nested tables map.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.metadata.DWField;
import com.drarenor.app.metadata.DWMetadata;
import com.drarenor.app.metadata.DWMetadataContainer;
import com.drarenor.app.metadata.DWValueAttribute;
import com.drarenor.app.metadata.rdbms.DWRdbmsMetadata;
import com.drarenor.app.metadata.ui.DWUIAttributes;
import com.drarenor.app.metadata.ui.DWUIMetadata;
import com.drarenor.dwapi.dwsys.service.IMetadataService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MetadataService implements IMetadataService {

    public Object getTableFieldsMetadata(String tableName) throws Exception {
        return DWMetadataContainer.get(tableName, DWRdbmsMetadata.class);
    }

    public Object getTableFieldsMetadata(String tableName, String fieldName) throws Exception {
        DWMetadata metadata = DWMetadataContainer.get(tableName, DWRdbmsMetadata.class);
        // Looks the field up by name on the RDBMS metadata of the given table.
        return metadata.getField(fieldName) ;
    }

    public Object getUIFieldsMetadata(String tableName,String programNo) throws Exception {
        return null;
    }

    public Object getUIFieldsMetadata(String tableName,String programNo, String fieldName) throws Exception {
        return null;
    }

    /**
     * The work runs in two passes: it collects the distinct ui.tableName values, then for each
     * table scans every field again. With t tables and f fields this costs t × f attribute reads.
     */
    public Object getUIMetadata(String programNo) throws Exception {
        DWUIMetadata metadata = DWMetadataContainer.getUIMetadata(programNo, DWUIMetadata.class);
        Map resultMap=new HashMap();
        resultMap.put("name",programNo);
        Set<String> tableNameSet =new HashSet<>();
        for (DWField field:metadata.getFields()) {
            // The HashSet removes duplicate table names, so each table gets exactly one entry.
            tableNameSet.add(field.<DWValueAttribute>getAttribute("ui.tableName").getValue().toString());
        }
        Iterator<String> iterator = tableNameSet.iterator();
        Map<String,Object> tables=new HashMap<>();
        while (iterator.hasNext()){
            //取得当前的元素值
            tables.put(iterator.next(),new HashMap<>());
        }

        for (String key:tables.keySet()) {
            Map<String,Object> tableMap= (Map<String, Object>) tables.get(key);
            for (DWField field:metadata.getFields()
                    ) {
                //判斷字段屬於哪個table
                if(field.<DWValueAttribute>getAttribute("ui.tableName").getValue().toString().equals(key))
                {
                    Map fieldMap=new HashMap();
                    fieldMap.put(DWUIAttributes.UI_LENGTH,field.<DWValueAttribute>getAttribute(DWUIAttributes.UI_LENGTH).getValue());
                    fieldMap.put(DWUIAttributes.UI_NULLABLE,field.<DWValueAttribute>getAttribute(DWUIAttributes.UI_NULLABLE).getValue());
                    fieldMap.put(DWUIAttributes.UI_FORMAT,field.<DWValueAttribute>getAttribute(DWUIAttributes.UI_FORMAT).getValue());
                    fieldMap.put(DWUIAttributes.UI_ENUM,field.<DWValueAttribute>getAttribute(DWUIAttributes.UI_ENUM).getValue());
                    // The resource is overwritten for each matching field, so the value kept comes
                    // from the last field visited. That depends on HashMap key order whenever
                    // fields differ in resource.
                    resultMap.put("resource",field.<DWValueAttribute>getAttribute(DWUIAttributes.UI_RESOURCE).getValue());
                    tableMap.put(field.getName(),fieldMap);
                }
            }
            // tableMap is the same object already stored under key, so this put leaves the
            // contents unchanged.
            tables.put(key,tableMap);
        }
        resultMap.put("tables",tables);
        return resultMap ;
    }
}
