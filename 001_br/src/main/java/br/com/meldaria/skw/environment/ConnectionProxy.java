package br.com.meldaria.skw.environment;

import br.com.meldaria.skw.environment.upd.MsgHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * Conexão que repassa cada chamada à conexão real; a chamada que falha é mostrada ao MsgHandler
 * como ERROR e a sua exceção segue adiante.
 */
public class ConnectionProxy implements InvocationHandler {

	private Connection connection;
	private MsgHandler msgHndl;

	private ConnectionProxy(Connection connection, MsgHandler msgHndl) {
		this.connection = connection;
		this.msgHndl = msgHndl;
	}

	public static Connection wrapConnection(Connection connection, MsgHandler msgHndl) {
		return (Connection) Proxy.newProxyInstance(ConnectionProxy.class.getClassLoader(),
				new Class<?>[] { Connection.class }, new ConnectionProxy(connection, msgHndl));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(connection, args);
		} catch (InvocationTargetException e) {
			Throwable error = e.getTargetException();
			msgHndl.showMsg(MsgHandler.MsgType.ERROR, "Erro em Connection." + method.getName() + ": " + error.getMessage(), error);
			throw error;
		}
	}
}
