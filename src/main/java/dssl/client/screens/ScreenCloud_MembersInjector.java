/*
 * Dagger members injector that assigns ScreenCloud's package-visible cloud and remoteConfig
 * fields. injectMembers takes one value from each provider per call and assigns it through the
 * static inject methods, which can also be called directly.
 */
package dssl.client.screens;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.MembersInjector;

import dssl.client.restful.Cloud;

import javax.inject.Provider;

public final class ScreenCloud_MembersInjector implements MembersInjector<ScreenCloud> {
  private final Provider<Cloud> cloudProvider;

  private final Provider<FirebaseRemoteConfig> remoteConfigProvider;

  public ScreenCloud_MembersInjector(
      Provider<Cloud> cloudProvider, Provider<FirebaseRemoteConfig> remoteConfigProvider) {
    this.cloudProvider = cloudProvider;
    this.remoteConfigProvider = remoteConfigProvider;
  }

  public static MembersInjector<ScreenCloud> create(
      Provider<Cloud> cloudProvider, Provider<FirebaseRemoteConfig> remoteConfigProvider) {
    return new ScreenCloud_MembersInjector(cloudProvider, remoteConfigProvider);
  }

  @Override
  public void injectMembers(ScreenCloud instance) {
    // Each call asks the provider again; the provider's scope decides whether the instance is
    // shared.
    injectCloud(instance, cloudProvider.get());
    injectRemoteConfig(instance, remoteConfigProvider.get());
  }

  public static void injectCloud(ScreenCloud instance, Cloud cloud) {
    instance.cloud = cloud;
  }

  public static void injectRemoteConfig(ScreenCloud instance, FirebaseRemoteConfig remoteConfig) {
    instance.remoteConfig = remoteConfig;
  }
}
