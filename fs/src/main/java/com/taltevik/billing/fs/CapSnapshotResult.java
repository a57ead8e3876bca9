/*
 * Holds one product result as a flat bean of independent fields covering compute, storage,
 * network, database, renewal, and values before and after an upgrade. Nothing here derives or
 * validates a value: each setter stores its argument as given and each getter returns the stored
 * reference, so every field stays null until set. toString lists all fields in declaration order
 * for log output. Unlike CanPay4AggregateProtocol, DailyBillInfoVo, DeletedOrderRefundVo and
 * DiscountVo, it does not implement Serializable.
 */
package com.taltevik.billing.fs;

import java.util.Date;

public class CapSnapshotResult {
    /**封装CAPSnapshot产品结果*/

    // 存储方式
    private String bootVolumeType;

    // 运行在云硬盘上的数量
    private Integer disk;

    //私有镜像名称
    private String imageName;

    //产品名称
    private String name;

    // 服务器配置编码(内存、CPU个数、硬盘大小)
    private String serverConfig;

    // 存储类型
    private String volumeType;

    // 云硬盘大小
    private Integer diskSize;

    // 带宽
    private Integer bandWidthOut;

    // 公网IP计费方式 10：独享 20：共享
    private Integer ipFeeType;

    // IP ISP
    private String provider;

    // 续费后到期时间
    private Date expireDateAfterRenew;

    // 页面续费地址
    private String renewAddr;

    // 结束时间
    private Date endTime;

    // 带宽
    private String bandWidth;

    // ecs的cpu个数
    private String cpu;

    // 微服务结果返回的详细信息
    private String detail;

    // 内存 MB
    private Integer memory;

    // 数量
    private Integer quantity;
    /**
     * Integer code with no meaning fixed in this class; as a wrapper it reads null, not 0, until
     * setSpaceType is called.
     */
    private Integer spaceType;
    /**
     * Stored as plain text and printed by toString right after spaceType.
     */
    private String subnetName;

    // 实例数据库类型
    private String dbType;

    // 实例数据库版本
    private String dbVersion;

    // 旧硬盘
    private String oldDisk;

    // 新硬盘
    private String newDisk;

    // 旧内存
    private Integer oldMemory;

    // 新内存
    private Integer newMemory;

    // 硬盘扩容大小(GB)
    private String dilatationSize;

    // 新带宽
    private String newBandWidth;

    // 升级前CPU
    private String cpuNow;

    // 升级前内存
    private String memoryNow;

    // 实例ID
    private String bp;
    // 用户ID
    private String ep;

    // 数据中心
    private String dataCenter;

    /**
     * bootVolumeType and volumeType are separate free-form Strings, and nothing ties one to the
     * other.
     */
    public String getBootVolumeType() {
        return bootVolumeType;
    }

    public void setBootVolumeType(String bootVolumeType) {
        this.bootVolumeType = bootVolumeType;
    }

    /**
     * Returns the boxed Integer; assigning it to an int while unset throws NullPointerException,
     * and the same holds for every Integer getter here.
     */
    public Integer getDisk() {
        return disk;
    }

    public void setDisk(Integer disk) {
        this.disk = disk;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * serverConfig packs memory, CPU and disk into one String per its comment, while those
     * quantities also have their own fields; the two forms are set separately and can disagree.
     */
    public String getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(String serverConfig) {
        this.serverConfig = serverConfig;
    }

    public String getVolumeType() {
        return volumeType;
    }

    public void setVolumeType(String volumeType) {
        this.volumeType = volumeType;
    }

    /**
     * diskSize is an Integer, whereas oldDisk, newDisk and dilatationSize are Strings, so
     * comparing a size before and after a change needs a parse, e.g. Integer.parseInt on "40"
     * before adding it to diskSize.
     */
    public Integer getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(Integer diskSize) {
        this.diskSize = diskSize;
    }

    /**
     * Numeric bandwidth, kept apart from the String bandWidth and newBandWidth; the three are set
     * independently and nothing keeps them consistent.
     */
    public Integer getBandWidthOut() {
        return bandWidthOut;
    }

    public void setBandWidthOut(Integer bandWidthOut) {
        this.bandWidthOut = bandWidthOut;
    }

    public Integer getIpFeeType() {
        return ipFeeType;
    }

    /**
     * Stores any Integer, including null; the 10 and 20 codes in the field comment are not checked
     * here.
     */
    public void setIpFeeType(Integer ipFeeType) {
        this.ipFeeType = ipFeeType;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Returns the stored Date itself, not a copy, so mutating the result changes this object; the
     * same applies to getEndTime and to Dates passed to either setter.
     */
    public Date getExpireDateAfterRenew() {
        return expireDateAfterRenew;
    }

    public void setExpireDateAfterRenew(Date expireDateAfterRenew) {
        this.expireDateAfterRenew = expireDateAfterRenew;
    }

    public String getRenewAddr() {
        return renewAddr;
    }

    public void setRenewAddr(String renewAddr) {
        this.renewAddr = renewAddr;
    }

    /**
     * endTime and expireDateAfterRenew are set separately, so nothing guarantees that the renewed
     * expiry lies after endTime.
     */
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getBandWidth() {
        return bandWidth;
    }

    public void setBandWidth(String bandWidth) {
        this.bandWidth = bandWidth;
    }

    /**
     * cpu and cpuNow are both Strings, so CPU counts arrive unparsed and can hold any text.
     */
    public String getCpu() {
        return cpu;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    /**
     * Holds the whole detail text as one String; any structure inside it is left for callers to
     * parse.
     */
    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * memory, oldMemory and newMemory are Integers, but memoryNow is a String, so comparing the
     * pre-upgrade memory with newMemory requires parsing memoryNow first.
     */
    public Integer getMemory() {
        return memory;
    }

    public void setMemory(Integer memory) {
        this.memory = memory;
    }

    /**
     * Null when unset, so arithmetic on the result must first handle null.
     */
    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(Integer spaceType) {
        this.spaceType = spaceType;
    }

    public String getSubnetName() {
        return subnetName;
    }

    public void setSubnetName(String subnetName) {
        this.subnetName = subnetName;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }

    public String getOldDisk() {
        return oldDisk;
    }

    public void setOldDisk(String oldDisk) {
        this.oldDisk = oldDisk;
    }

    public String getNewDisk() {
        return newDisk;
    }

    public void setNewDisk(String newDisk) {
        this.newDisk = newDisk;
    }

    public Integer getOldMemory() {
        return oldMemory;
    }

    public void setOldMemory(Integer oldMemory) {
        this.oldMemory = oldMemory;
    }

    public Integer getNewMemory() {
        return newMemory;
    }

    public void setNewMemory(Integer newMemory) {
        this.newMemory = newMemory;
    }

    public String getDilatationSize() {
        return dilatationSize;
    }

    public void setDilatationSize(String dilatationSize) {
        this.dilatationSize = dilatationSize;
    }

    public String getNewBandWidth() {
        return newBandWidth;
    }

    public void setNewBandWidth(String newBandWidth) {
        this.newBandWidth = newBandWidth;
    }

    public String getCpuNow() {
        return cpuNow;
    }

    public void setCpuNow(String cpuNow) {
        this.cpuNow = cpuNow;
    }

    public String getMemoryNow() {
        return memoryNow;
    }

    public void setMemoryNow(String memoryNow) {
        this.memoryNow = memoryNow;
    }

    public String getBp() {
        return bp;
    }

    public void setBp(String bp) {
        this.bp = bp;
    }

    public String getEp() {
        return ep;
    }

    public void setEp(String ep) {
        this.ep = ep;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
    }

    /**
     * Builds one bracketed line of name=value pairs in field order; null fields print as the text
     * null, and the two Dates print through Date.toString in the JVM's default time zone.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CapSnapshotResult [bootVolumeType=");
        builder.append(bootVolumeType);
        builder.append(", disk=");
        builder.append(disk);
        builder.append(", imageName=");
        builder.append(imageName);
        builder.append(", name=");
        builder.append(name);
        builder.append(", serverConfig=");
        builder.append(serverConfig);
        builder.append(", volumeType=");
        builder.append(volumeType);
        builder.append(", diskSize=");
        builder.append(diskSize);
        builder.append(", bandWidthOut=");
        builder.append(bandWidthOut);
        builder.append(", ipFeeType=");
        builder.append(ipFeeType);
        builder.append(", provider=");
        builder.append(provider);
        builder.append(", expireDateAfterRenew=");
        builder.append(expireDateAfterRenew);
        builder.append(", renewAddr=");
        builder.append(renewAddr);
        builder.append(", endTime=");
        builder.append(endTime);
        builder.append(", bandWidth=");
        builder.append(bandWidth);
        builder.append(", cpu=");
        builder.append(cpu);
        builder.append(", detail=");
        builder.append(detail);
        builder.append(", memory=");
        builder.append(memory);
        builder.append(", quantity=");
        builder.append(quantity);
        builder.append(", spaceType=");
        builder.append(spaceType);
        builder.append(", subnetName=");
        builder.append(subnetName);
        builder.append(", dbType=");
        builder.append(dbType);
        builder.append(", dbVersion=");
        builder.append(dbVersion);
        builder.append(", oldDisk=");
        builder.append(oldDisk);
        builder.append(", newDisk=");
        builder.append(newDisk);
        builder.append(", oldMemory=");
        builder.append(oldMemory);
        builder.append(", newMemory=");
        builder.append(newMemory);
        builder.append(", dilatationSize=");
        builder.append(dilatationSize);
        builder.append(", newBandWidth=");
        builder.append(newBandWidth);
        builder.append(", cpuNow=");
        builder.append(cpuNow);
        builder.append(", memoryNow=");
        builder.append(memoryNow);
        builder.append(", bp=");
        builder.append(bp);
        builder.append(", ep=");
        builder.append(ep);
        builder.append(", dataCenter=");
        builder.append(dataCenter);
        // A field added to the class appears in this output only if it is appended here by hand.
        builder.append("]");
        return builder.toString();
    }
    
    

}
