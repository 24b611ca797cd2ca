// Tells the app that the page can take native results, so queued ones are delivered.
if (window.Garratix) window.Garratix.ready();
