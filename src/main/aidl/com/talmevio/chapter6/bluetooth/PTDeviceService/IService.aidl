package com.talmevio.chapter6.bluetooth.PTDeviceService;

interface IService {
	void setCurrentActivity();
	void startConnection(String addr);
	void stopConnection(String addr);
	void getDevices();
	void setActionCommand(int Command);
}
