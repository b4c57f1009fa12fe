/*
 * Builds a SumupSync object from the application's integration and system data logic beans and the
 * host name in the application properties.
 */
package com.peltalia.possync;

import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.BeanFactoryCache;
import com.peltalia.pos.forms.BeanFactoryException;
import com.peltalia.pos.forms.DataLogicSystem;

/**
 * This class is used to create SumUp sync object
 *
 * 
 */
public class SumupSyncCreate extends BeanFactoryCache{

    
    
    @Override
     public Object constructBean(AppView app) throws BeanFactoryException {
        DataLogicSystem dlSystem = (DataLogicSystem) app.getBean("com.peltalia.pos.forms.DataLogicSystem");
        DataLogicIntegration dli = (DataLogicIntegration) app.getBean("com.peltalia.possync.DataLogicIntegration");
        // The integration logic goes first, then the system logic, then the host; the host is
        // later sent during sign-in with its spaces removed.
        return new SumupSync(dli,dlSystem,app.getProperties().getHost());
       
    }
}
