package com.zentaria.ipdoor.distconfig.service;

import com.zentaria.ipdoor.distconfig.service.IDistConfigCallback;

/** What a client of DistConfigService can ask of it. */
interface IDistConfigService {
    void registerCallbacks(IDistConfigCallback cb);
    void sendAnnounce(in byte[] data);
    void rebuildNetwork();
    int currentStatus();
    void setBroker(String address);
    List<String> getAllBrokersAddresses();
    void sendStatus(in byte[] data);
    void sendConfig(in byte[] data);
}
