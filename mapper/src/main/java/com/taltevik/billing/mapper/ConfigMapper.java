/*
 * Reads, inserts and updates configuration entries identified by a string key.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.Config;

import org.springframework.stereotype.Repository;

@Repository
public interface ConfigMapper {

	Config selectByKey(String configKey);

	void insert(Config config);

	void updateByKey(Config config);
}
