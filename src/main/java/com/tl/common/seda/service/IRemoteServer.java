/*
 * RMI contract taking manager, container, executor names and a command, returning a text reply.
 */
package com.tl.common.seda.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteServer extends Remote {
	String request(String managername,String containername,String executorname,String cmd) throws RemoteException;
}
