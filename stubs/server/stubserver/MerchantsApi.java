// Part of the server stand-in: the merchants paths of api.md.
package stubserver;

class MerchantsApi {
	static void register(StubServer s) {
	}
}
