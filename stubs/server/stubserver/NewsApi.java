// Part of the server stand-in: the news paths of api.md.
package stubserver;

class NewsApi {
	static void register(StubServer s) {
	}
}
