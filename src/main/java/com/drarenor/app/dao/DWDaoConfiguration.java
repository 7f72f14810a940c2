package com.drarenor.app.dao;

import com.drarenor.app.json.gson.DWDataGsonAdapters;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The data layer's beans, all on the program's DataSource: the transaction manager
 * "dw-transactionManager" (the only one, so a plain @Transactional uses it too), the DAO
 * "dw-dao" and the operation log's DAO "dw-log-operation-db-dao".
 */
@Configuration
public class DWDaoConfiguration {

    static {
        DWDataGsonAdapters.register();
    }

    @Bean("dw-transactionManager")
    public DataSourceTransactionManager dwTransactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean("dw-dao")
    public DWDao dwDao(DataSource dataSource, @Qualifier("dw-transactionManager") PlatformTransactionManager transactionManager) {
        return new DWDao(dataSource, transactionManager, true);
    }

    @Bean("dw-log-operation-db-dao")
    public DWDao dwLogOperationDbDao(DataSource dataSource,
            @Qualifier("dw-transactionManager") PlatformTransactionManager transactionManager) {
        return new DWDao(dataSource, transactionManager, false);
    }
}
