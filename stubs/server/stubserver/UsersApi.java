// Part of the server stand-in: the users paths of api.md.
package stubserver;

class UsersApi {
	static void register(StubServer s) {
	}
}
