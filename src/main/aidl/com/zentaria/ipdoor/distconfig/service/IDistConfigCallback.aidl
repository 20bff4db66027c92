package com.zentaria.ipdoor.distconfig.service;

/** What DistConfigService tells its clients. */
interface IDistConfigCallback {
    void newStatus(in byte[] data);
    void newConfig(in byte[] data);
    void askAnnouce();
    void newNode(in byte[] data);
    void checkConnection();
    void brokerConnected();
}
