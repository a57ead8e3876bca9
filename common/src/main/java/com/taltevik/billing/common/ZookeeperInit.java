/*
 * Holds the Curator client that ZKLock uses, configured through setters before start connects it.
 * start must run after zookeeperServers and baseSleepTimeMs are set, and getClient returns null
 * until then. stop closes the client. dailyTaskPath is only stored and returned.
 */
package com.taltevik.billing.common;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZookeeperInit {
    private static Logger logger = LogManager.getLogger(ZookeeperInit.class.getName());
    private CuratorFramework client;
    private String zookeeperServers;
    private int baseSleepTimeMs;
    private String dailyTaskPath;

    public void start() {
        // Retries up to 10 times, with sleeps growing exponentially from baseSleepTimeMs.
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(this.baseSleepTimeMs, 10);
        logger.info("connectionstr:" + this.zookeeperServers);
        this.client = CuratorFrameworkFactory.newClient(this.zookeeperServers, retryPolicy);
        // A Curator client built by newClient cannot be used until start is called on it.
        this.client.start();
        logger.info("zookeeper client init success");
    }

    public void stop(){
        this.client.close();
    }

    public CuratorFramework getClient() {
        return client;
    }

    public void setClient(CuratorFramework client) {
        this.client = client;
    }

    public String getZookeeperServers() {
        return zookeeperServers;
    }

    public void setZookeeperServers(String zookeeperServers) {
        this.zookeeperServers = zookeeperServers;
    }

    public int getBaseSleepTimeMs() {
        return baseSleepTimeMs;
    }

    public void setBaseSleepTimeMs(int baseSleepTimeMs) {
        this.baseSleepTimeMs = baseSleepTimeMs;
    }

    public String getDailyTaskPath() {
        return dailyTaskPath;
    }

    public void setDailyTaskPath(String dailyTaskPath) {
        this.dailyTaskPath = dailyTaskPath;
    }
}
