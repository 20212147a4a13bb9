/*
 * Sets up process-wide state when the app starts. It stores the instance for helpers that need a
 * context, starts Koin with factories that delegate to the ServiceLocator, and creates the
 * high-importance call notification channel. activeAccount is the shared login flag read by
 * AccountState and ActiveAccountSource.
 */
package com.cysadex.global;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;

import java.util.List;

import max.ContactLookup;
import max.CredentialStore;
import max.MailboxAccountInterface;
import max.MailboxSource;
import max.ServiceLocator;
import max.SipStore;

import org.koin.core.KoinApplication;
import org.koin.core.context.GlobalContext;
import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.Kind;
import org.koin.core.instance.FactoryInstanceFactory;
import org.koin.core.module.Module;
import org.koin.core.registry.ScopeRegistry;

import kotlin.jvm.internal.Reflection;

/**
 * The application: holds the app context for the helpers and the account that is active now.
 */
public class App extends Application {
    public static App instance;

    /** The mailbox account that is launched, or null while logged out. */
    public static MailboxAccountInterface activeAccount;

    /** What the app's Koin components ask Koin for; Koin hands each on from the service locator. */
    private static final List<Class<?>> KOIN_TYPES =
            List.of(SipStore.class, CredentialStore.class, MailboxSource.class, ContactLookup.class);

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before anything else, because ActionReceiver and other helpers read
        // App.instance for their context.
        instance = this;
        Module module = new Module();
        for (Class<?> type : KOIN_TYPES) {
            // Each type is a factory, so every Koin lookup calls ServiceLocator.get again. The
            // value must be in the locator by the time Koin is asked, not when the app starts.
            module.indexPrimaryType(new FactoryInstanceFactory<>(new BeanDefinition<>(
                    ScopeRegistry.Companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(type), null,
                    (scope, parameters) -> ServiceLocator.get(type), Kind.Factory, List.of())));
        }
        // Any earlier global Koin context is stopped, so startKoin always begins from a fresh one
        // holding only this module.
        GlobalContext.INSTANCE.stopKoin();
        GlobalContext.INSTANCE.startKoin(KoinApplication.Companion.init().modules(module));
        // AppService's foreground notification posts to this "call_channel" id, so the two strings
        // must stay equal.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "call_channel", getString(R.string.call_channel_name), NotificationManager.IMPORTANCE_HIGH));
    }
}
