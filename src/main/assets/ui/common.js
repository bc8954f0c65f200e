/* Shared by every page: page errors go to the app's health log, and a tap on any
   [data-mo-action] element runs that action in the app. */
window.onerror=function(m,s,l){window.MoBridge&&MoBridge.logJs(m+' (line '+l+')');};
document.addEventListener('click',function(e){var t=e.target.closest&&e.target.closest('[data-mo-action]');if(t&&window.MoBridge)MoBridge.action(t.getAttribute('data-mo-action'));});
