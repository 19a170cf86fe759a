// Part of the server stand-in: the cars paths of api.md.
package stubserver;

class CarsApi {
	static void register(StubServer s) {
	}
}
